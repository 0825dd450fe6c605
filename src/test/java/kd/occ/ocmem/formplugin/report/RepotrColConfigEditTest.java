/*
 * Tests the report column configuration form ocmem_repocolconfig and the static helpers getFullCol
 * and getMainEntityType of RepotrColConfigEdit. Clicking datatimecol opens botp_selectfield with a
 * field tree. closeWith then returns a chosen field key, which the form writes back as a full
 * path. The tests also check the KDBizException messages for an empty entity, an entity with no
 * metadata, and a field the entity lacks.
 */
package kd.occ.ocmem.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocmem.formplugin.Forms;

class RepotrColConfigEditTest {

	/**
	 * Resets data before opening, so each test starts from the same stored configuration.
	 */
	private static FormView configForm() {
		Forms.data(null);
		return Forms.open("ocmem_repocolconfig");
	}

	@Test
	void c1NewFormShowsTheStoredConfiguration() {
		FormView view = configForm();
		// With that data the form opens the stored record 1499888184602177536 and its two entry
		// rows, not an empty new record.
		assertEquals(1499888184602177536L, view.getModel().getDataEntity().getPkValue());
		assertEquals(2, view.getModel().getEntryRowCount("entryentity"));

		// With the DataStore cleared, the form opens with no rows. After one row is added and
		// saved, a fresh open shows that one row, so the saved record is what the form reloads.
		kd.bos.orm.DataStore.get().clear();
		FormView shipped = Forms.open("ocmem_repocolconfig");
		assertEquals(0, shipped.getModel().getEntryRowCount("entryentity"));
		shipped.getModel().createNewEntryRow("entryentity");
		assertTrue(shipped.invokeOperation("save").isSuccess());
		assertEquals(1, Forms.open("ocmem_repocolconfig").getModel().getEntryRowCount("entryentity"));
	}

	@Test
	void c2DateColumnOpensTheFieldTreeOfTheRowsEntity() {
		FormView view = configForm();
		// With no row selected, the tree holds begindate, the entry field entrybegindate and id,
		// and leaves out billno.
		view.getControl("datatimecol").click();
		FormShowParameter shown = view.getShownForms().get(0);
		assertEquals("botp_selectfield", shown.getFormId());
		assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
		String tree = shown.getCustomParam("treenodes");
		assertTrue(tree.contains("\"id\":\"begindate\"") && tree.contains("\"id\":\"entrybegindate\"")
				&& tree.contains("\"id\":\"id\""), tree);
		assertFalse(tree.contains("\"id\":\"billno\""), tree);

		((kd.bos.form.control.EntryGrid) view.getControl("entryentity")).selectRows(1);
		// After selecting row 1, the tree follows that row's entity and holds taxrate and
		// reimburseway.
		view.getControl("datatimecol").click();
		String comboTree = view.getShownForms().get(1).getCustomParam("treenodes");
		assertTrue(comboTree.contains("\"id\":\"taxrate\"") && comboTree.contains("\"id\":\"reimburseway\""), comboTree);
	}

	@Test
	void c3ChosenFieldIsWrittenAsItsFullPath() {
		FormView view = configForm();
		view.getControl("datatimecol").click();
		// An entry field comes back prefixed with its entry ("entryentity.entrybegindate"), while
		// a header field stays bare. A null choice keeps the previous value, and an unknown key
		// throws with the key in the message.
		view.closeWith("datatimecol", "entrybegindate");
		assertEquals("entryentity.entrybegindate", view.getModel().getValue("datatimecol", 0));
		view.closeWith("datatimecol", "begindate");
		assertEquals("begindate", view.getModel().getValue("datatimecol", 0));
		view.closeWith("datatimecol", null);
		assertEquals("begindate", view.getModel().getValue("datatimecol", 0));
		assertEquals("字段【nosuchfield】不存在，请删除",
				assertThrows(KDBizException.class, () -> view.closeWith("datatimecol", "nosuchfield")).getMessage());
	}

	@Test
	void c4FullColumnAndEntityTypeOfAnF7() {
		FormView view = configForm();
		MainEntityType apply = MetadataServiceHelper.getDataEntityType("ocmem_marketcost_apply");
		// shop sits in entryentity, so getFullCol prefixes it. orderchannel is a header field of
		// the apply bill and comes back unchanged.
		assertEquals("entryentity.shop.name", RepotrColConfigEdit.getFullCol(apply, "shop.name"));
		assertEquals("orderchannel.name", RepotrColConfigEdit.getFullCol(apply, "orderchannel.name"));
		assertEquals("ocmem_marketcost_apply", RepotrColConfigEdit.getMainEntityType(view.getModel(), "entity").getName());

		// A null entity raises KDBizException naming the field key entity.
		view.getModel().setValue("entity", null);
		assertEquals("先选择“entity”",
				assertThrows(KDBizException.class, () -> RepotrColConfigEdit.getMainEntityType(view.getModel(), "entity"))
						.getMessage());
		// The bos_entityobject record lets no_such_form be set as the entity, but no metadata
		// exists for it, so the lookup fails with the second message.
		Forms.data("{'bos_entityobject': [{'id': 'no_such_form', 'number': 'no_such_form'}]}");
		view.getModel().setValue("entity", "no_such_form");
		assertEquals("元数据entity实体不存在",
				assertThrows(KDBizException.class, () -> RepotrColConfigEdit.getMainEntityType(view.getModel(), "entity"))
						.getMessage());
	}
}
