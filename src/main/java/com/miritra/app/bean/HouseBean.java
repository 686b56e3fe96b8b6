/*
 * Holds one record of camp, date, vehicle, price and availability values as a plain mutable bean;
 * every field has a getter and setter pair that stores and returns the value as given, with no
 * shared state or call order.
 */
package com.miritra.app.bean;

/**
 * 房车实体对象
 *
 */
public class HouseBean {
    /**
     * All setters store values as given, with no checks. Unset String fields stay null, while
     * personNumber, availableCount and carType default to 0, so 0 cannot be told apart from a
     * missing value.
     */
    private String campId;
    /**
     * Dates are raw strings; nothing here parses them or checks that startDate comes before
     * endDate.
     */
    private String startDate;
    private String endDate;
    private String camperId;
    private String thumbnail;
    private String assortInfo;
    private int personNumber;
    /**
     * Prices are strings, so arithmetic or comparison needs parsing first, and basePrice and
     * execPrice are never checked against each other.
     */
    private String basePrice;
    private String execPrice;
    private int availableCount;
    /**
     * carType is a bare int code with no named constants or range check in this class.
     */
    private int carType;

    public String getCampId() {
        return campId;
    }

    public void setCampId(String campId) {
        this.campId = campId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCamperId() {
        return camperId;
    }

    public void setCamperId(String camperId) {
        this.camperId = camperId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getAssortInfo() {
        return assortInfo;
    }

    public void setAssortInfo(String assortInfo) {
        this.assortInfo = assortInfo;
    }

    public int getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(int personNumber) {
        this.personNumber = personNumber;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    public String getExecPrice() {
        return execPrice;
    }

    public void setExecPrice(String execPrice) {
        this.execPrice = execPrice;
    }

    public int getAvailableCount() {
        return availableCount;
    }

    /**
     * Negative counts are stored as well, since no bounds are enforced.
     */
    public void setAvailableCount(int availableCount) {
        this.availableCount = availableCount;
    }

    public int getCarType() {
        return carType;
    }

    public void setCarType(int carType) {
        this.carType = carType;
    }
}
