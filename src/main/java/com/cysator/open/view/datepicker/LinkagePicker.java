/*
 * Pairs a company wheel with a wheel of the selected company's stores. makeWheels fills the
 * company wheel from the list and the store wheel from the first company. A change of company
 * refills the store wheel and returns it to the first store. onSubmit reports the names and
 * indexes of both picks, with a fixed empty third name and index -1, and refuses to close while
 * the chosen company has no stores.
 */
package com.cysator.open.view.datepicker;

import android.app.Activity;
import android.view.View;
import android.widget.NumberPicker;

import com.cysator.open.entity.Company;

import java.util.List;

/**
 * 公司-门店联动选择器：左列公司，右列所选公司的门店。
 * 回调给出名称和在列表中的下标。
 */
public class LinkagePicker extends BaseOptionPicker {

    private List<Company> companies;
    private OnLinkagePickListener onLinkagePickListener;
    private NumberPicker companyWheel;
    private NumberPicker storeWheel;

    public LinkagePicker(Activity activity, List<Company> companies) {
        super(activity);
        this.companies = companies;
    }

    /**
     * @param onlyTwo true 只显示两级。公司数据只有公司和门店两级，所以总是两列，
     *                第三级的名称为 ""、下标为 -1。
     */
    public void setOption(boolean onlyTwo) {
        // Nothing to switch: the company data has no third level.
    }

    public void setOnLinkagePickListener(OnLinkagePickListener listener) {
        this.onLinkagePickListener = listener;
    }

    @Override
    protected View[] makeWheels() {
        String[] names = new String[companies.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = companies.get(i).getCompanyName();
        }
        // Both wheels start at index 0, so the store wheel begins with the first company's stores,
        // matching the company row shown.
        companyWheel = makeWheel(names, 0);
        storeWheel = makeWheel(storeNames(0), 0);
        companyWheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                setItems(storeWheel, storeNames(newVal));
                // Resetting to 0 is needed because the old store index may exceed the new
                // company's store count: moving from store 5 to a company with 2 stores would
                // leave no such row.
                storeWheel.setValue(0);
            }
        });
        return new View[]{companyWheel, storeWheel};
    }

    /** A company without stores shows one empty row, since a wheel cannot be empty. */
    private String[] storeNames(int companyIndex) {
        int count = storeCount(companyIndex);
        if (count == 0) {
            return new String[]{""};
        }
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = companies.get(companyIndex).getStoreList().get(i).getStoreName();
        }
        return names;
    }

    private int storeCount(int companyIndex) {
        return companies.get(companyIndex).getStoreList().size();
    }

    /**
     * A company without stores cannot be confirmed, because callers look the store up by index;
     * the dialog stays open.
     */
    @Override
    protected boolean onSubmit() {
        int c = companyWheel.getValue();
        if (storeCount(c) == 0) {
            return false;
        }
        // The store index is read from a wheel that was refilled for this company, so it indexes
        // this company's store list.
        int s = storeWheel.getValue();
        onLinkagePickListener.onLinkagePick(companies.get(c).getCompanyName(),
                companies.get(c).getStoreList().get(s).getStoreName(), "", c, s, -1);
        return true;
    }

    /**
     * 联动选择回调
     */
    public interface OnLinkagePickListener {
        /**
         * @param companyName 公司名称
         * @param storeName 门店名称
         * @param thirdName 第三级名称，总是 ""
         * @param companyIndex 公司在列表中的下标
         * @param storeIndex 门店在该公司门店列表中的下标
         * @param thirdIndex 第三级下标，总是 -1
         */
        void onLinkagePick(String companyName, String storeName, String thirdName, int companyIndex, int storeIndex, int thirdIndex);
    }
}
