package com.zalritra.bean;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.zalritra.delivery.MainApplication;
import com.zalritra.lang.OPLanguageHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * One day in the cash advance feed: the day as "yyyy-MM-dd" (expand date) and in readable form
 * (collapse date), its advances as the children, and, after addTotalItem, a closing total row.
 */
public class CashAdvanceInfoWrapper implements ParentListItem {

    private String cashAdvanceDateCollapse;
    private String cashAdvanceDateExpand;
    private final List<CashAdvanceInfo> cashAdvanceExpandList = new ArrayList<>();

    public String getCashAdvanceDateCollapse() {
        return cashAdvanceDateCollapse;
    }

    public void setCashAdvanceDateCollapse(String cashAdvanceDateCollapse) {
        this.cashAdvanceDateCollapse = cashAdvanceDateCollapse;
    }

    public String getCashAdvanceDateExpand() {
        return cashAdvanceDateExpand;
    }

    /**
     * Sets the expand date, which addTotalItem copies onto the total row.
     */
    public void setExpenseDateExpand(String date) {
        this.cashAdvanceDateExpand = date;
    }

    /** The children, which callers fill directly; the total row is part of it once added. */
    public List<CashAdvanceInfo> getCashAdvanceExpandList() {
        return cashAdvanceExpandList;
    }

    /** The sum of the day's advances; a total row, if present, is not counted. */
    public double getTotalAmount() {
        // An empty day sums to 0.
        double sum = 0;
        for (CashAdvanceInfo cashAdvance : cashAdvanceExpandList) {
            if (!cashAdvance.isTotal()) {
                sum += cashAdvance.getAmount();
            }
        }
        return sum;
    }

    /**
     * Appends a total row (flagged total, labelled "Total" or its translation under
     * "total_label") carrying the sum of the advances added so far; an earlier total row is
     * replaced, so calling this twice still leaves one.
     */
    public void addTotalItem() {
        // Walks backwards so removing an entry does not shift the ones still to visit.
        for (int i = cashAdvanceExpandList.size() - 1; i >= 0; i--) {
            if (cashAdvanceExpandList.get(i).isTotal()) {
                cashAdvanceExpandList.remove(i);
            }
        }
        CashAdvanceInfo totalItem = new CashAdvanceInfo();
        totalItem.setTotal(true);
        // Advances of 50 and 25.5 give a total row of 75.5.
        totalItem.setAmount(getTotalAmount());
        totalItem.setCashAdvanceDate(cashAdvanceDateExpand);
        // The total row has no shipment; its shipment number carries the label instead.
        totalItem.setShipmentNbr(OPLanguageHandler.getInstance(MainApplication.getContext())
                .getStringValue("total_label", "Total"));
        // Added last, so advances added after this call come after the total and stay out of its
        // amount until it is added again.
        cashAdvanceExpandList.add(totalItem);
    }

    @Override
    public List<?> getChildItemList() {
        // The same list as getCashAdvanceExpandList, so the total row is shown as a child.
        return cashAdvanceExpandList;
    }

    /** Days start collapsed, as the feed's parent row is drawn (arrow at 180, collapsed background). */
    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
