/*
 * Carries the signed-in user's session token, profile, role and three fee figures. The same object
 * serves both as parsed server data and as one local database row. It holds getters and setters
 * only, and no logic.
 */
package com.cysator.open.entity;

/**
 * 登录用户. Stored by xUtils DbUtils (every non-static field is a column), so only
 * String/int/long/boolean fields. The server sends its user id under "id", which is the
 * local auto-increment key here, so callers copy it into userId before saving.
 */
public class CmlUser {

    /**
     * A parsed response puts the server's user id in this field. Saving before moving that value
     * into userId would store the server id as the local key.
     */
    private int id;
    /**
     * Holds the server user id once a caller copies it from id. It stays 0 until then.
     */
    private int userId;
    /**
     * Because every field is a column, the token is stored with the row and is still there after
     * the app restarts.
     */
    private String token;
    private String tel;
    private String name;
    private String pic;
    /**
     * sex and age are primitive ints, so they read 0 when never set.
     */
    private int sex;
    private int age;
    private String companyName;
    private String storeName;
    private String career;
    /**
     * "1" 门店, "2" 老板
     */
    private String auth;
    /**
     * fee1 to fee3 are kept as text as received, so callers parse them if they need numbers.
     */
    private String fee1;
    private String fee2;
    private String fee3;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getStoreName() {
        return storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getCareer() {
        return career;
    }

    public void setCareer(String career) {
        this.career = career;
    }

    /**
     * Compares as a string: "1" and "2" are the values named in the field comment, and a null auth
     * matches neither.
     */
    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getFee1() {
        return fee1;
    }

    public void setFee1(String fee1) {
        this.fee1 = fee1;
    }

    public String getFee2() {
        return fee2;
    }

    public void setFee2(String fee2) {
        this.fee2 = fee2;
    }

    public String getFee3() {
        return fee3;
    }

    public void setFee3(String fee3) {
        this.fee3 = fee3;
    }
}
