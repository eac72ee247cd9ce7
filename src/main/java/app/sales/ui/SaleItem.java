/*
 * Holds one sales-list row as fifteen strings that are fixed at construction and read back through
 * getters. Nothing is parsed, checked or converted here.
 */
package app.sales.ui;

/**
 * One row of the sales list: a stored sale (day view) or one day's sums (month view), in the
 * order of the CustomerOrder selects that SalesViewActivity.loadSales reads.
 */
public class SaleItem {

    private final String receiptNumber;
    private final String date;
    private final String billNo;
    private final String amount;
    /**
     * Amounts and taxes stay as text, so their rounding and format are whatever the caller
     * produced.
     */
    private final String vat;
    private final String cityTax;
    private final String created;
    private final String customerName;
    private final String customerTtd;
    private final String user;
    private final String lottery;
    private final String billId;
    private final String qrData;
    private final String billType;
    private final String nxatAmount;

    /**
     * Arguments go into fields in the order of the parameter list. A caller must therefore pass
     * the query's columns in that order, from the receipt number first to nxatAmount last.
     * Swapping two adjacent strings still compiles and mislabels both values.
     */
    public SaleItem(String receiptNumber, String date, String billNo, String amount, String vat, String cityTax,
                    String created, String customerName, String customerTtd, String user, String lottery,
                    String billId, String qrData, String billType, String nxatAmount) {
        this.receiptNumber = receiptNumber;
        this.date = date;
        this.billNo = billNo;
        this.amount = amount;
        this.vat = vat;
        this.cityTax = cityTax;
        this.created = created;
        this.customerName = customerName;
        this.customerTtd = customerTtd;
        this.user = user;
        this.lottery = lottery;
        this.billId = billId;
        this.qrData = qrData;
        this.billType = billType;
        this.nxatAmount = nxatAmount;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getDate() {
        return date;
    }

    public String getBillNo() {
        return billNo;
    }

    /**
     * Returns the amount exactly as the caller passed it, with no numeric check.
     */
    public String getAmount() {
        return amount;
    }

    public String getVat() {
        return vat;
    }

    public String getCityTax() {
        return cityTax;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getCustomerTtd() {
        return customerTtd;
    }

    public String getLottery() {
        return lottery;
    }

    public String getBillId() {
        return billId;
    }

    public String getQrData() {
        return qrData;
    }

    public String getBillType() {
        return billType;
    }

    public String getNxatAmount() {
        return nxatAmount;
    }
}
