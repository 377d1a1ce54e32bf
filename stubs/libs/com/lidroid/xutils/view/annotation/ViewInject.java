/* Stand-in for xUtils 2's ViewInject: a small working replacement written for this app. */
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The field gets the view with this id when {@code ViewUtils.inject} runs. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewInject {
    /**
     * Has no parentId, unlike xUtils 2's ViewInject, which can look the id up inside a parent
     * view.
     */
    int value();
}
