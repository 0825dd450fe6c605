// Stand-in for the host platform: what a mobile bill form is shown with.
package kd.bos.bill;

public class MobileBillShowParameter extends BillShowParameter {
}
