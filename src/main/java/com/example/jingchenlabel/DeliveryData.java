/*
 * Carries one delivery record as Gson maps it from JSON: each field takes the value of the JSON
 * key named in its SerializedName annotation, and the getters hand those values out unchanged.
 * Every field is a String, so values that look numeric, such as piece counts or zip codes, arrive
 * as text and any parsing is left to the caller. A field whose key is absent from the JSON stays
 * null.
 */
package com.example.jingchenlabel;

import com.google.gson.annotations.SerializedName;

public class DeliveryData {
    @SerializedName("id")
    private String id;

    @SerializedName("mid")
    private String mid;

    /**
     * The Java field names differ from the snake_case JSON keys; renaming a field is harmless, but
     * changing the annotation string changes which key is read.
     */
    @SerializedName("order_no")
    private String orderNo;

    /**
     * The piece count is kept as text; a caller that needs arithmetic must parse it and cope with
     * null or non-numeric input.
     */
    @SerializedName("ttl_pcs")
    private String ttlPcs;

    @SerializedName("spec")
    private String spec;

    @SerializedName("cnee_name")
    private String cneeName;

    @SerializedName("cnee_phone")
    private String cneePhone;

    @SerializedName("cnee_zipcode")
    private String cneeZipcode;

    @SerializedName("cnee_address")
    private String cneeAddress;

    @SerializedName("hope_arrive_date")
    private String hopeArriveDate;

    @SerializedName("specified_time")
    private String specifiedTime;

    @SerializedName("collection")
    private String collection;

    @SerializedName("product_type")
    private String productType;

    @SerializedName("operation_type")
    private String operationType;

    @SerializedName("remark")
    private String remark;

    @SerializedName("collection_mark")
    private String collectionMark;

    @SerializedName("pzip5")
    private String pzip5;

    @SerializedName("shipping_no")
    private String shippingNo;

    @SerializedName("stat")
    private String stat;

    /**
     * closeStat and uDate are matched in camel case, unlike the snake_case keys, so the annotation
     * must keep that exact spelling.
     */
    @SerializedName("closeStat")
    private String closeStat;

    @SerializedName("area")
    private String area;

    @SerializedName("uDate")
    private String uDate;

    @SerializedName("del")
    private String del;

    @SerializedName("memid")
    private String memid;

    @SerializedName("customer_no")
    private String customerNo;

    @SerializedName("sender_name")
    private String senderName;

    @SerializedName("sender_phone")
    private String senderPhone;

    @SerializedName("sender_zipcode")
    private String senderZipcode;

    @SerializedName("sender_address")
    private String senderAddress;

    /**
     * This field holds whatever string the JSON supplies under that key; nothing in this class
     * splits or interprets it.
     */
    @SerializedName("fields")
    private String fields;

    @SerializedName("logoOp")
    private String logoOp;

    @SerializedName("delOp")
    private String delOp;

    // 取得所有必要的 Getter 方法
    public String getId() { return id; }
    /**
     * Each getter returns the stored reference directly, so a null from a missing key reaches the
     * caller as is.
     */
    public String getMid() { return mid; }
    public String getOrderNo() { return orderNo; }
    public String getTtlPcs() { return ttlPcs; }
    public String getSpec() { return spec; }
    public String getCneeName() { return cneeName; }
    public String getCneePhone() { return cneePhone; }
    public String getCneeZipcode() { return cneeZipcode; }
    public String getCneeAddress() { return cneeAddress; }
    public String getHopeArriveDate() { return hopeArriveDate; }
    public String getSpecifiedTime() { return specifiedTime; }
    public String getCollection() { return collection; }
    public String getProductType() { return productType; }
    public String getOperationType() { return operationType; }
    public String getRemark() { return remark; }
    public String getCollectionMark() { return collectionMark; }
    public String getPzip5() { return pzip5; }
    public String getShippingNo() { return shippingNo; }
    public String getStat() { return stat; }
    public String getCloseStat() { return closeStat; }
    public String getArea() { return area; }
    /**
     * The getter keeps the field's lowercase u, giving the name getuDate.
     */
    public String getuDate() { return uDate; }
    public String getDel() { return del; }
    public String getMemid() { return memid; }
    public String getCustomerNo() { return customerNo; }
    public String getSenderName() { return senderName; }
    public String getSenderPhone() { return senderPhone; }
    public String getSenderZipcode() { return senderZipcode; }
    public String getSenderAddress() { return senderAddress; }
    public String getFields() { return fields; }
    public String getLogoOp() { return logoOp; }
    public String getDelOp() { return delOp; }
}
