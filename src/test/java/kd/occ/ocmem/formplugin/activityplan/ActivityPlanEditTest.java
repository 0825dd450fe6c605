/*
 * Drives the activity plan bill forms on the example data. The tests check defaults, the channel
 * F7 list, the fee-to-sales rate, company amounts, row clearing, one-of-three field locking and
 * period lookup. Each test reloads the data with Forms.data first, so the tests do not depend on
 * each other's order.
 */
package kd.occ.ocmem.formplugin.activityplan;

import static kd.occ.ocmem.formplugin.Forms.ids;
import static kd.occ.ocmem.formplugin.Forms.pk;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.form.FormView;
import kd.occ.ocmem.formplugin.Forms;

class ActivityPlanEditTest {

	@Test
	void a1NewPlanTakesUserDeptAndKindBillType() {
		Forms.data(null);
		// Each plan kind is its own form with its own bill type pk, and all three take planning
		// org 111 for signed-in user 1.
		String[][] kinds = {{"ocmem_activityplan_std", "1701516596293646336"},
				{"ocmem_activityplan_prom", "1701519865057236992"}, {"ocmem_activityplan_rebate", "1701525883573221376"}};
		for (String[] kind : kinds) {
			BillModel model = Forms.open(kind[0]).getModel();
			assertEquals(111L, pk(model.getValue("planorg")));
			assertEquals(Long.parseLong(kind[1]), pk(model.getValue("billtype")));
		}
		// When signed in as user 2, the new plan gets no planning org.
		RequestContext.get().setUserId(2L);
		assertNull(Forms.open("ocmem_activityplan_std").getModel().getValue("planorg"));
	}

	@Test
	void a2ChannelF7ListsAuthorizedChannels() {
		Forms.data(null);
		FormView view = Forms.open("ocmem_activityplan_std");
		view.getModel().createNewEntryRow("channelentryentity");
		// The list holds exactly channels 301 and 302, those authorized for user 1, in that order.
		List<DynamicObject> channels = view.f7("channel", 0);
		assertEquals(List.of(301L, 302L), ids(channels));
	}

	@Test
	void a3FeeSaleRateFromEitherAmountAndZeroWithoutSales() {
		Forms.data(null);
		BillModel model = Forms.open("ocmem_activityplan_std").getModel();
		// A fee amount with no sales amount gives rate 0 rather than a division error.
		model.setValue("sumfeeamount", "120");
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("feesalerate")));
		model.setValue("sumsaleamount", "800");
		// 120 / 800 = 0.15 at two places; after the fee changes to 100, 100 / 800 = 0.125 rounds
		// half-up to 0.13.
		assertEquals(new BigDecimal("0.15"), model.getValue("feesalerate"));
		model.setValue("sumfeeamount", "100");
		assertEquals(new BigDecimal("0.13"), model.getValue("feesalerate"));
		// Setting sales back to 0 returns the rate to 0.
		model.setValue("sumsaleamount", "0");
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("feesalerate")));
	}

	@Test
	void a4ItemSetsBaseUnitAndTypeSignAClearsTheRow() {
		Forms.data(null);
		BillModel model = Forms.open("ocmem_activityplan_std").getModel();
		model.createNewEntryRow("entryentity");
		// Item 601 fills the row's unit with 501.
		model.setValue("item", 601L, 0);
		assertEquals(501L, pk(model.getValue("unit", 0)));
		model.setValue("qty", "2", 0);
		// Expense row type 802 keeps the item; type 801 clears item and unit and sets qty back to
		// 0.
		model.setValue("expenserowtype", 802L, 0);
		assertEquals(601L, pk(model.getValue("item", 0)));
		model.setValue("expenserowtype", 801L, 0);
		assertNull(model.getValue("item", 0));
		assertNull(model.getValue("unit", 0));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("qty", 0)));
		model.createNewEntryRow("entryentity");
		// After a second row is added, filling row 0 again sets only row 0's unit, so the fill is
		// row-scoped.
		model.setValue("item", 601L, 0);
		assertEquals(501L, pk(model.getValue("unit", 0)));
		assertNull(model.getValue("unit", 1));
	}

	@Test
	void a5CompanyAmountFromFeeOrRate() {
		Forms.data(null);
		BillModel model = Forms.open("ocmem_activityplan_std").getModel();
		model.createNewEntryRow("entryentity");
		model.setValue("feeamount", "500.00", 0);
		model.setValue("companyrate", "30", 0);
		// 500.00 × 30% = 150.00; changing the fee recomputes with the same rate, 200.00 × 30% =
		// 60.00.
		assertEquals(new BigDecimal("150.00"), model.getValue("companyamount", 0));
		model.setValue("feeamount", "200.00", 0);
		assertEquals(new BigDecimal("60.00"), model.getValue("companyamount", 0));
		model.createNewEntryRow("entryentity");
		// A rate of 50 on the 200.00 fee gives 100.00, while the new second row, with no amounts,
		// stays at 0.
		model.setValue("companyrate", "50", 0);
		assertEquals(new BigDecimal("100.00"), model.getValue("companyamount", 0));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) model.getValue("companyamount", 1)));
	}

	@Test
	void a6OneOfThreeLocksOnChangeAndAfterBinding() {
		// Stored plan 9001 has one grade-only channel row, one class-only channel row and a
		// brand-only item row, so locking after binding can be checked.
		Forms.data("{'ocmem_activityplan': [{'id': 9001, 'billtype': 1701516596293646336,"
				+ " 'channelentryentity': [{'channelgrade': 961}, {'channelclasses': 401}],"
				+ " 'itementryentity': [{'planitembrand': 901}]}]}");
		FormView view = Forms.open("ocmem_activityplan_std");
		BillModel model = view.getModel();
		// The bill type is locked on a new plan.
		assertFalse(view.isEnabled("billtype", -1));
		model.createNewEntryRow("channelentryentity");
		// Choosing a channel locks grade and class in that row, and clearing the channel unlocks
		// them again.
		model.setValue("channel", 301L, 0);
		assertFalse(view.isEnabled("channelgrade", 0));
		assertFalse(view.isEnabled("channelclasses", 0));
		model.setValue("channel", null, 0);
		assertTrue(view.isEnabled("channelgrade", 0));
		model.createNewEntryRow("itementryentity");
		model.createNewEntryRow("itementryentity");
		// On the item entry, item 601 fills itemunit with 502 (the detail entry got 501), only in
		// row 0, and locks the item group.
		model.setValue("planitem", 601L, 0);
		assertEquals(502L, pk(model.getValue("itemunit", 0)));
		assertNull(model.getValue("itemunit", 1));
		assertFalse(view.isEnabled("planitemgroup", 0));

		// Opened in the default status, the stored plan locks the other two fields of each filled
		// row. Row 0 holds a grade, so channel locks and grade stays open; row 1 holds a class, so
		// grade locks. The brand-only item row locks planitem.
		FormView stored = Forms.open("ocmem_activityplan_std", 9001L, null);
		assertFalse(stored.isEnabled("channel", 0));
		assertTrue(stored.isEnabled("channelgrade", 0));
		assertFalse(stored.isEnabled("channelgrade", 1));
		assertFalse(stored.isEnabled("planitem", 0));
		assertTrue(stored.isEnabled("planitembrand", 0));
	}

	@Test
	void a7OrgRowGetsThePeriodOfTheStartDate() {
		Forms.data(null);
		BillModel model = Forms.open("ocmem_activityplan_std").getModel();
		model.createNewEntryRow("orgentryentity");
		// There is no start date yet, so the first org row gets no period.
		assertNull(model.getValue("budgetyear", 0));
		// After start date 2027-12-31 the next org row gets period 702, but the earlier org row is
		// not filled in afterwards, and adding a channel row leaves it empty.
		model.setValue("startactivitydate", "2027-12-31");
		model.createNewEntryRow("orgentryentity");
		assertEquals(702L, pk(model.getValue("budgetyear", 1)));
		model.createNewEntryRow("channelentryentity");
		assertNull(model.getValue("budgetyear", 0));
	}
}
