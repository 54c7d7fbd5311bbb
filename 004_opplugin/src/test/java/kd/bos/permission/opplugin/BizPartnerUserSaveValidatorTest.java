/*
 * Runs BizPartnerUserSaveValidator over hand-built bos_bizpartneruser rows and checks which rows
 * it keeps and which messages it records for each. The validate helper wraps the rows and passes
 * the isAdmin option only when it is given. It also replaces the validator field, so errors and
 * getDataEntities refer to the latest run. User types with ids 1 to 5 are saved once for all
 * tests. Each test creates its own partners, so admin and duplicate checks do not see another
 * test's rows.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BizPartnerUserSaveValidatorTest {
    private static final String ENTITY = "bos_bizpartneruser";
    private static final String EXISTS = "该用户在当前商务伙伴下已存在。";
    private static final String DUPLICATE = "该用户在当前商务伙伴下数据重复。";
    private static final String SECOND_ADMIN = "该商务伙伴已存在一个管理员。";

    /**
     * Holds the validator of the most recent validate call; errors reads its messages.
     */
    private BizPartnerUserSaveValidator validator;

    @BeforeAll
    static void saveUserTypes() {
        // Only type ids 1 to 5 are saved; the tests use other ids to reach the rejection messages.
        for (long id = 1; id <= 5; id++) {
            DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bos_usertype");
            type.set("id", id);
            SaveServiceHelper.save(new DynamicObject[]{type});
        }
    }

    @Test
    void validateKeepsRowsWithPartnerAndReportsMistakes() {
        DynamicObject partner = partner(false);
        // This row's type "2,,x,3" is expected to be stored as ",2,3,", with the blank and
        // non-numeric pieces dropped.
        DynamicObject good = row(partner, user("13800000001", "", 2), true, "", "a1@x.com", "2,,x,3");
        DynamicObject[] rows = {good, row(null, null, false, "", "", "2"),
                row(partner, null, false, "", "bad-mail", "2,6"), row(partner, null, false, "", "", "2,99"),
                row(partner, null, false, "", "", "2,3,4,5,1,9"), row(partner, null, false, "", "", "x")};
        ExtendedDataEntity[] data = validate(null, rows);

        // Only the row without a partner is removed; rows with other errors stay in the data
        // entities.
        assertEquals(List.of(data[0], data[2], data[3], data[4], data[5]), Arrays.asList(validator.getDataEntities()));
        assertEquals("", errors(data[0]));
        assertEquals(",2,3,", good.getString("type"));
        assertEquals("商务伙伴字段值不能为空。", errors(data[1]));
        // Messages are joined with | in the order they were recorded, so this row shows two.
        assertEquals("商务伙伴用户类型不允许设为机器人或管理员。|邮箱格式不正确。", errors(data[2]));
        assertEquals("类型字段值有误。", errors(data[3]));
        // Six chosen types give only the over-five message, even though 9 is not a saved type.
        assertEquals("“类型”不能超过5种，请重新选择。", errors(data[4]));
        // A type string with no usable id counts as no type chosen.
        assertEquals("类型字段请至少选中一种。", errors(data[5]));
    }

    @Test
    void duplicatePairIsDroppedOnlyWithinOnePartner() {
        DynamicObject partner = partner(false);
        ExtendedDataEntity[] data = validate("0", row(partner, null, true, "", "d1@x.com", "2"),
                row(partner, null, false, "13900000001", "d1@x.com", "2"),
                row(partner, null, false, "", "d1@x.com", "2"), row(partner(false), null, true, "", "d1@x.com", "2"));

        assertEquals(List.of(data[3]), Arrays.asList(validator.getDataEntities()));
        assertEquals(DUPLICATE, errors(data[0]));
        assertEquals(DUPLICATE, errors(data[1]));
        assertEquals(DUPLICATE, errors(data[2]));
        assertEquals("", errors(data[3]));
    }

    @Test
    void adminRules() {
        DynamicObject partner = partner(false);
        // Saved, so the partner already has an admin when the later rows are checked.
        DynamicObject admin = saved(row(partner, user("13800000011", "", 2), true, "", "", "2"));
        DynamicObject second = row(partner, user("13800000012", "", 2), true, "", "", "2");
        // With isAdmin "0" or unset, a second admin on the partner is refused; with "1" the same
        // row passes.
        assertEquals(SECOND_ADMIN, errors(validate("0", second)[0]));
        assertEquals(SECOND_ADMIN, errors(validate(null, second)[0]));
        assertEquals("", errors(validate("1", second)[0]));
        // With "1", a non-admin row for a partner that has no admin is refused.
        assertEquals("商务伙伴需先设置一个管理员。", errors(validate("1", row(partner(false), null, false, "", "", "2"))[0]));
        // the admin saved again as admin is no second admin
        assertEquals("", errors(validate("0", admin)[0]));

        // The saved admin is demoted in memory only, and the stored row is left as it was.
        admin.set("isadmin", false);
        assertEquals("商务伙伴需先设置一个管理员。", errors(validate("1", admin)[0]));
        // When saved together with a new admin row, the demoted row gets a different message and
        // the new admin row passes.
        ExtendedDataEntity[] data = validate("1", admin, second);
        assertEquals("该商务伙伴下必须存在一个管理员。", errors(data[0]));
        assertEquals("", errors(data[1]));
    }

    @Test
    void userIsFilledFromPhoneOrEmailUnlessThePartnerHasIt() {
        DynamicObject partner = partner(false);
        DynamicObject byPhone = user("13700000001", "", 2);
        DynamicObject byEmail = user("", "e1@x.com", 2);
        // A disabled user whose phone matches is not used, so row 2 is expected to keep no user
        // and to get no error.
        DynamicObject disabled = user("13700000002", "", 2);
        disabled.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[]{disabled});
        DynamicObject adminUser = user("13700000003", "", 2);
        saved(row(partner, adminUser, true, "", "", "2"));
        DynamicObject[] rows = {row(partner, null, false, "13700000001", "", "2"),
                row(partner, null, false, "", "e1@x.com", "2"), row(partner, null, false, "13700000002", "", "2"),
                row(partner, null, false, "13700000003", "", "2"), row(partner, adminUser, false, "", "", "2")};
        ExtendedDataEntity[] data = validate("0", rows);

        // A row with only a phone is matched to a user by phone, and a row with only an email is
        // matched by email.
        assertEquals(byPhone.getPkValue(), rows[0].getDynamicObject("user").getPkValue());
        assertEquals(byEmail.getPkValue(), rows[1].getDynamicObject("user").getPkValue());
        assertNull(rows[2].get("user"));
        assertEquals(adminUser.getPkValue(), rows[3].get("user"));
        assertEquals(EXISTS, errors(data[3]));
        // Row 3, found by the admin user's phone, and row 4, which names that user directly, both
        // get the already-exists message.
        assertEquals(EXISTS, errors(data[4]));
        assertEquals("", errors(data[0]) + errors(data[1]) + errors(data[2]));
    }

    @Test
    void internalPartnerNeedsStaffAndExternalPartnerRefusesStaff() {
        DynamicObject internal = partner(true);
        DynamicObject external = partner(false);
        // The staff user holds types 1 and 2; the other user holds only 2.
        DynamicObject staff = user("", "", 1, 2);
        DynamicObject other = user("", "", 2);
        DynamicObject[] rows = {row(internal, staff, true, "", "", "2"), row(internal, other, true, "", "", "2"),
                row(external, staff, true, "", "", "2"), row(external, other, true, "", "", "1,2")};
        ExtendedDataEntity[] data = validate("1", rows);

        assertEquals("", errors(data[0]) + errors(data[3]));
        // These match BizPartnerUserUtils.getUserType for the same inputs. Internal staff with "2"
        // gives ",1,2,", and an external non-staff row with "1,2" gives ",2,".
        assertEquals(",1,2,", rows[0].getString("type"));
        assertEquals(",2,", rows[3].getString("type"));
        assertEquals("当前用户不是职员，不能选择内部商务伙伴，请先添加为“职员”或者修改“商务伙伴”。", errors(data[1]));
        assertEquals("当前人员为内部职员，请重新选择设置了“内部业务单元”的“商务伙伴”。", errors(data[2]));
    }

    private ExtendedDataEntity[] validate(String isAdmin, DynamicObject... rows) {
        ExtendedDataEntity[] data = Arrays.stream(rows).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        OperateOption option = OperateOption.create();
        // When null leaves the option unset, adminRules shows it acts like "0" for the
        // second-admin check.
        if (isAdmin != null) {
            option.setVariableValue("isAdmin", isAdmin);
        }
        validator = new BizPartnerUserSaveValidator();
        validator.setEntityKey(ENTITY);
        validator.setValidateContext(new ValidateContext(EntityMetadataCache.getDataEntityType(ENTITY)));
        validator.setOption(option);
        validator.setDataEntities(data);
        validator.validate();
        return data;
    }

    private String errors(ExtendedDataEntity row) {
        // A row without messages gives "", so the assertions compare against the empty string.
        return String.join("|", validator.getErrorMessages().getOrDefault(row, List.of()));
    }

    private static DynamicObject partner(boolean internal) {
        DynamicObject partner = BusinessDataServiceHelper.newDynamicObject("bos_bizpartner");
        if (internal) {
            // An internal partner is one with an internalunit org, which is the field
            // BizPartnerUserUtils.isInternalPartner reads.
            partner.set("internalunit", saved(BusinessDataServiceHelper.newDynamicObject("bos_org")));
        }
        return saved(partner);
    }

    private static DynamicObject user(String phone, String email, long... types) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("phone", phone);
        user.set("email", email);
        user.set("enable", true);
        for (long type : types) {
            // User types go into the multi-basedata collection usertypes, keyed by fbasedataid.
            user.getDynamicObjectCollection("usertypes").addNew().set("fbasedataid", type);
        }
        return saved(user);
    }

    private static DynamicObject row(DynamicObject partner, DynamicObject user, boolean isAdmin, String phone, String email, String type) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("bizpartner", partner);
        row.set("user", user);
        row.set("isadmin", isAdmin);
        row.set("phone", phone);
        row.set("email", email);
        row.set("type", type);
        row.set("enable", true);
        return row;
    }

    private static DynamicObject saved(DynamicObject object) {
        Object pk = SaveServiceHelper.save(new DynamicObject[]{object})[0];
        // Reloads after saving, so the returned object carries the stored key and fields that
        // later rows refer to.
        return BusinessDataServiceHelper.loadSingle(pk, object.getDynamicObjectType().getName());
    }
}
