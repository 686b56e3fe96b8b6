/*
 * Carries one car rental record as a mutable bean of eighteen private String fields, each read and
 * written through a getter and setter that store and return the value as given. Pickup and return
 * each have a date, a display text and a separate value field, and the value fields are reached
 * through accessors whose names drop the Value suffix. No method depends on another or on call
 * order.
 */
package com.miritra.app.bean;

/**
 * 房车实体对象
 *
 */
public class RentCarBean {
    /**
     * Dates stay raw strings; nothing here parses them or checks that the return date follows the
     * rent date.
     */
    private String rentCarDate;
    /**
     * Text fields are set apart from rentCarStoreValue and returnCarStoreValue, and nothing keeps
     * a text and its value in step.
     */
    private String rentCarStoreText;
    private String returnCarDate;
    private String returnCarStoreText;
    private String id;
    private String name;
    private String type;
    private String thumbnail;
    private String driverLicence;
    private String gear;
    /**
     * Counts and prices are strings too, so callers must parse them, and a non-numeric value is
     * stored without complaint.
     */
    private String personNumber;
    private String basePrice;
    private String execPrice;
    private String availableCount;
    private String rentCarStoreValue;
    private String returnCarStoreValue;
    /**
     * orderId and remark start as empty strings while the other fields start null, so unset reads
     * return ""; setOrderId and setRemark still accept null.
     */
    private String orderId = "";
    private String remark = "";


    /**
     * Reads and writes rentCarStoreValue, not rentCarStoreText, so the accessor name does not
     * match the field name.
     */
    public String getRentCarStore() {
        return rentCarStoreValue;
    }

    public void setRentCarStore(String rentCarStore) {
        this.rentCarStoreValue = rentCarStore;
    }

    public String getReturnCarStore() {
        return returnCarStoreValue;
    }

    public void setReturnCarStore(String returnCarStore) {
        this.returnCarStoreValue = returnCarStore;
    }

    public String getRentCarDate() {
        return rentCarDate;
    }

    public void setRentCarDate(String rentCarDate) {
        this.rentCarDate = rentCarDate;
    }

    public String getReturnCarDate() {
        return returnCarDate;
    }

    public void setReturnCarDate(String returnCarDate) {
        this.returnCarDate = returnCarDate;
    }
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDriverLicence() {
        return driverLicence;
    }

    public void setDriverLicence(String driverLicence) {
        this.driverLicence = driverLicence;
    }

    public String getGear() {
        return gear;
    }

    public void setGear(String gear) {
        this.gear = gear;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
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

    public String getAvailableCount() {
        return availableCount;
    }

    public void setAvailableCount(String availableCount) {
        this.availableCount = availableCount;
    }

    public String getRentCarStoreText() {
        return rentCarStoreText;
    }

    public void setRentCarStoreText(String rentCarStoreText) {
        this.rentCarStoreText = rentCarStoreText;
    }

    public String getReturnCarStoreText() {
        return returnCarStoreText;
    }

    public void setReturnCarStoreText(String returnCarStoreText) {
        this.returnCarStoreText = returnCarStoreText;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
