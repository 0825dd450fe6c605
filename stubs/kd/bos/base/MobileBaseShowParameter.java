// Stand-in for the host platform: what a mobile base-data form is shown with.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class MobileBaseShowParameter extends BillShowParameter {
}
