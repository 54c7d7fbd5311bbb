/*
 * Checks a batch of business-partner user records before they are saved, and fills in some of
 * their fields. validate first calls validateCurrentData, which drops rows that have no partner or
 * repeat within the batch. The same pass collects partner ids, user ids, phones, emails and the
 * partners that the batch marks as admin. It then loads the stored records of those partners,
 * their admins and the users' staff flags, plus enabled users that match the collected phones or
 * emails. Each kept row with a type then gets the type, email, duplicate, admin and
 * internal/external checks, which can rewrite its type and user fields.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 商务伙伴人员保存校验类
 */
public class BizPartnerUserSaveValidator extends AbstractValidator {
    private static final Log LOGGER = LogFactory.getLog(BizPartnerUserSaveValidator.class);
    private static final String MAINENTITY_BIZPARTNERUSER = "bos_bizpartneruser";
    private static final String PROP_TYPE = "type";
    private static final String PROP_BIZPARTNER = "bizpartner";
    private static final String PROP_USER = "user";
    private static final String PROP_ISADMIN = "isadmin";
    private static final String PROP_PHONE = "phone";
    private static final String PROP_EMAIL = "email";
    /**
     * Columns read by getBizPartnerUserFromDb: user.usertypes.fbasedataid feeds the staff map and
     * enable decides which records count as existing partner users.
     */
    private static final String SELECT_FIELDS = "id,bizpartner.id,bizpartner,user.name,user.id,user.phone,user.email,user.usertypes,user.usertypes.fbasedataid,isadmin,enable";
    /**
     * Resource project passed to every ResManager.loadKDString call so the localized messages
     * resolve.
     */
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        // One model is shared by all rows; setRowContext must be called before each getValue,
        // otherwise values come from the previously set row.
        RowDataModel rowDataModel = new RowDataModel(entityKey, getValidateContext().getSubEntityType());
        Set<Long> currentPartnerIds = new HashSet<>(16);
        Set<Long> changeUserIds = new HashSet<>(16);
        // 当前数据中设置为管理员的商务伙伴
        Map<Long, DynamicObject> adminPartnerMapFromImport = new HashMap<>(16);
        // Both keys are created up front so validateCurrentData can add to either set without null
        // checks.
        Map<String, Set<String>> phoneAndEmailMap = new HashMap<>(2);
        phoneAndEmailMap.put(PROP_EMAIL, new HashSet<>());
        phoneAndEmailMap.put(PROP_PHONE, new HashSet<>());
        // Must run before everything below: it shrinks getDataEntities() to the surviving rows and
        // fills the id, phone and email sets that the queries depend on.
        validateCurrentData(rowDataModel, currentPartnerIds, changeUserIds, adminPartnerMapFromImport, phoneAndEmailMap);
        // 管理员数据库中的商务伙伴
        Map<Long, DynamicObject> adminPartnerMapFromDb = new HashMap<>(16);
        // 用户是否为职员的map
        Map<Long, Boolean> userStaffMap = new HashMap<>(16);
        // 库中所有当前商务伙伴数据
        Map<Long, List<DynamicObject>> dbPartnerUsers = getBizPartnerUserFromDb(currentPartnerIds, changeUserIds, adminPartnerMapFromDb, userStaffMap);
        // Keys are raw phone and email strings of enabled users, used later to fill in a row's
        // empty user field.
        Map<String, DynamicObject> dbPartnerUsersFromEmailAndPhone = getBizPartnerUserFromPhoneAndEmail(phoneAndEmailMap);
        // 缓存基础资料类型
        Map<Object, DynamicObject> userTypeCache = BusinessDataServiceHelper.loadFromCache("bos_usertype", new QFilter[0]);
        Set<Object> userTypeIdSet = userTypeCache.keySet();
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject partnerUser = rowDataEntity.getDataEntity();
            rowDataModel.setRowContext(partnerUser);
            // 类型非空校验
            Object types = rowDataModel.getValue("type");
            // A row whose type is null skips every check below, including the duplicate and admin
            // checks.
            if (types != null) {
                // 商务伙伴用户类型校验
                typeValidate(userTypeIdSet, rowDataEntity, types);
                // 邮箱校验
                emailValidate(rowDataEntity, rowDataModel);
                // 重复校验
                existPartnerValidate(rowDataModel, rowDataEntity, dbPartnerUsers, dbPartnerUsersFromEmailAndPhone);
                // 校验管理员情况
                adminPartnerValidate(adminPartnerMapFromDb, adminPartnerMapFromImport, rowDataModel, rowDataEntity, dbPartnerUsers);
                // 校验商务伙伴内部/外部
                validateUserType(rowDataEntity, userStaffMap);
            }
        }

    }

    /**
     * 根据电话号码和邮箱批量查询启用的用户，构建符合条件的用户Map
     * @param phoneAndEmailMap  map格式为 key:phone或email  value:电话或邮箱集合
     * @return 用户map，key为用户的电话号码和邮箱（如果有）  value为人员对象
     */
    private Map<String, DynamicObject> getBizPartnerUserFromPhoneAndEmail(Map<String, Set<String>> phoneAndEmailMap) {
        HashMap<String, DynamicObject> result = new HashMap<>();
        Set<String> phoneSet = phoneAndEmailMap.get(PROP_PHONE);
        Set<String> emailSet = phoneAndEmailMap.get(PROP_EMAIL);
        // Builds "phone in set OR email in set"; an empty set contributes no clause.
        QFilter qFilter = null;
        if(!CollectionUtils.isEmpty(phoneSet)) {
            qFilter = new QFilter(PROP_PHONE, "in", phoneSet);
        }
        if(!CollectionUtils.isEmpty(emailSet)) {
            if(qFilter == null){
                qFilter = new QFilter(PROP_EMAIL, "in", emailSet);
            } else {
                qFilter.or(new QFilter(PROP_EMAIL, "in", emailSet));
            }
        }
        // Both sets empty means no query is issued and an empty map is returned.
        if(qFilter == null) {
            return result;
        }
        QFilter enableQfilter = new QFilter("enable", "=", "1");
        // Only enabled users are loaded, so disabled users are never filled into a row.
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,usertypes,phone,email,enable", new QFilter[]{qFilter, enableQfilter});
        // Phones and emails share one key space; when two users carry the same string, the one
        // loaded later overwrites the earlier entry.
        for (DynamicObject user : users) {
            String phone = user.getString(PROP_PHONE);
            String email = user.getString(PROP_EMAIL);
            if(StringUtils.isNotEmpty(phone)) {
                result.put(phone, user);
            }
            if(StringUtils.isNotEmpty(email)) {
                result.put(email, user);
            }
        }
        return result;
    }

    /**
     * 校验导入的人员数据与人员本身的类型一致
     */
    private void validateUserType(ExtendedDataEntity rowDataEntity,Map<Long, Boolean> userStaffMap) {
        DynamicObject partnerUser = rowDataEntity.getDataEntity();
        // 是否是内部商务伙伴 是返回true，不是返回false
        Long staffTypeId = 1L;
        boolean internalPartner = BizPartnerUserUtils.isInternalPartner(partnerUser);
        boolean isStaff = false;
        // A loaded user object is checked directly; otherwise the raw field value is the key into
        // userStaffMap, and a missing key counts as not staff.
        if(partnerUser.get("user") instanceof DynamicObject) {
            isStaff = UserUtils.checkUserType(partnerUser.getDynamicObject("user"), staffTypeId);
        } else {
            isStaff = userStaffMap.getOrDefault(partnerUser.get("user"), false);
        }
        // Internal partner with a non-staff user, or external partner with a staff user, is an
        // error; only matching pairs get their type recomputed.
        if (internalPartner && !isStaff) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("当前用户不是职员，不能选择内部商务伙伴，请先添加为“职员”或者修改“商务伙伴”。", "BizPartnerUserSaveValidator_0", SYSTEM_TYPE));
        } else if (!internalPartner && isStaff) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("当前人员为内部职员，请重新选择设置了“内部业务单元”的“商务伙伴”。", "BizPartnerUserSaveValidator_1", SYSTEM_TYPE));
        } else {
            // 根据商务伙伴的属性和用户类型确定商务伙伴人员的类型
            partnerUser.set(PROP_TYPE, BizPartnerUserUtils.getUserType(partnerUser, internalPartner, isStaff));
        }
    }

    /**
     * Enforces that each partner has an admin from the database, this row or the batch, that a
     * second admin is rejected when the isAdmin option is "0", and that an existing admin record
     * cannot be demoted.
     */
    private void adminPartnerValidate(Map<Long, DynamicObject> adminPartnerMapFromDb, Map<Long, DynamicObject> adminPartnerMapFromImport, RowDataModel rowDataModel, ExtendedDataEntity rowDataEntity, Map<Long, List<DynamicObject>> dbPartnerUsers) {
        DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
        Long bizPartnerId = (Long) bizPartner.getPkValue();
        // 是否是管理员
        Boolean isAdmin = (Boolean) rowDataModel.getValue(PROP_ISADMIN);
        DynamicObject adminPartnerUser = adminPartnerMapFromDb.get(bizPartnerId);
        boolean existAdminFromDb = null != adminPartnerUser;
        Long bizpartnerUserId = (Long) rowDataEntity.getDataEntity().getPkValue();
        // 判断库中的管理员就是当前用户的情况（更新后仍为管理员，或不再是管理员）
        if (existAdminFromDb && bizpartnerUserId.equals(adminPartnerUser.getLong("id"))) {
            existAdminFromDb = false;
        }
        //当前只导入一条数据情况
        boolean existAdminFromImport = null != adminPartnerMapFromImport.get(bizPartnerId);
        // Example: partner 100 has no stored admin, this row is not admin and no batch row for 100
        // is admin, so the row fails.
        if (!existAdminFromDb && !isAdmin && !existAdminFromImport) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("商务伙伴需先设置一个管理员。", "BizPartnerUserSaveValidator_2", SYSTEM_TYPE));
            return;
        }

        String isAdminFlag = getIsAdminFlag();
        // A flag of "0", which is also the fallback when reading fails, forbids a second admin;
        // any other value allows it.
        if (existAdminFromDb && isAdmin && "0".equals(isAdminFlag)) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("该商务伙伴已存在一个管理员。", "BizPartnerUserSaveValidator_3", SYSTEM_TYPE));
            return;
        }

        // Only records that already exist are checked for losing admin status; new records were
        // covered above.
        boolean newPartnerUser = isNewPartnerUser(dbPartnerUsers.get(bizPartnerId), rowDataEntity);
        if (!newPartnerUser) {
            Object currentPk = rowDataEntity.getBillPkId();
            // The stored admin of this partner is this record and the row clears isadmin, so the
            // partner would be left without an admin.
            if (adminPartnerUser != null && currentPk.equals(adminPartnerUser.getPkValue()) && !isAdmin) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("该商务伙伴下必须存在一个管理员。", "BizPartnerUserSaveValidator_4", SYSTEM_TYPE));
                return;
            }
        }
    }

    /**
     * Reads the operation option "isAdmin"; any exception is logged and "0" is returned, the
     * stricter setting.
     */
    private String getIsAdminFlag() {
        try {
            return this.getOption().getVariableValue("isAdmin");
        } catch (Exception e) {
            LOGGER.warn(ResManager.loadKDString("获取管理员标识信息异常", "BizPartnerUserSaveValidator_5", SYSTEM_TYPE), e);
            return "0";
        }
    }

    /**
     * 对当前数据保存的两个(包括以上)人员，在同一家商务伙伴的什么是完全重复数据进行过滤
     * 判断导入用户是否是管理员，如果是，存入map（key:商务伙伴id，value：商务伙伴）
     * 删除重复数据，删除不符合要求的数据
     *
     * @param currentPartnerIds       导入的商务伙伴id
     * @param adminPartnerMapFromImport 管理员信息
     */
    private void validateCurrentData(RowDataModel rowDataModel, Set<Long> currentPartnerIds, Set<Long> currentUserIds, Map<Long, DynamicObject> adminPartnerMapFromImport, Map<String, Set<String>> phoneAndEmailMap) {
        // Two passes: the first marks rows to drop, the second gathers data only from rows that
        // were not marked.
        ExtendedDataEntity[] dataEntities = getDataEntities();
        boolean[] removeIndex = new boolean[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            // Rows already marked by an earlier filterRepetitionData call are neither rechecked
            // nor compared again.
            if (removeIndex[i]) {
                continue;
            }
            ExtendedDataEntity rowDataEntity = dataEntities[i];
            rowDataModel.setRowContext(rowDataEntity.getDataEntity());
            DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
            if (bizPartner == null) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("商务伙伴字段值不能为空。", "BizPartnerUserSaveValidator_6", SYSTEM_TYPE));
                removeIndex[i] = true;
            } else {
                // Compares row i with every later row; this can mark row i itself as removed.
                filterRepetitionData(rowDataModel, dataEntities, removeIndex, i, bizPartner);
            }
        }
        List<ExtendedDataEntity> extendedDataEntities = new ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            if (removeIndex[i]) {
                continue;
            }
            rowDataModel.setRowContext(dataEntities[i].getDataEntity());
            DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);

            Long bizPartnerId = (Long) bizPartner.getPkValue();
            //把要新增的商务伙伴id 保存到list
            Object user = rowDataModel.getValue(PROP_USER);
            if (user != null) {
                Long userId = (Long) ((DynamicObject) user).getPkValue();
                currentUserIds.add(userId);
            }
            currentPartnerIds.add(bizPartnerId);
            // Values are turned into strings so that empty ones can be skipped before they are
            // added to the lookup sets.
            String email = rowDataModel.getValue(PROP_EMAIL).toString();
            String phone = rowDataModel.getValue(PROP_PHONE).toString();
            if(StringUtils.isNotEmpty(email)) {
                phoneAndEmailMap.get(PROP_EMAIL).add(email);
            }
            if (StringUtils.isNotEmpty(phone)) {
                phoneAndEmailMap.get(PROP_PHONE).add(phone);
            }

            //如果当前界面上输入的被注册人员有一个属于管理员，则存入map
            if ((Boolean) rowDataModel.getValue(PROP_ISADMIN)) {
                adminPartnerMapFromImport.put(bizPartnerId, bizPartner);
            }
            extendedDataEntities.add(dataEntities[i]);
        }
        // Replaces the validated set, so validate's loop sees only kept rows; dropped rows already
        // carry their error message.
        this.setDataEntities(extendedDataEntities.toArray(new ExtendedDataEntity[0]));
    }

    /**
     * 过滤掉重复数据
     * @param rowDataModel row
     * @param dataEntities 数据实体
     * @param removeIndex 移除位置
     * @param i 位置
     * @param bizPartner 商务伙伴
     */
    private void filterRepetitionData(RowDataModel rowDataModel, ExtendedDataEntity[] dataEntities, boolean[] removeIndex, int i, DynamicObject bizPartner) {
        Long bizPartnerId = (Long) bizPartner.getPkValue();
        String email = (String) rowDataModel.getValue(PROP_EMAIL);
        String phone = (String) rowDataModel.getValue(PROP_PHONE);
        // Scans only later rows, so each pair is compared once.
        for (int j = i + 1; j < dataEntities.length; j++) {
            if (removeIndex[j]) {
                continue;
            }
            // A separate model keeps the caller's shared model on row i while later rows are read.
            RowDataModel dataModel = new RowDataModel(entityKey, this.getValidateContext().getSubEntityType());
            ExtendedDataEntity dataEntity2 = dataEntities[j];
            dataModel.setRowContext(dataEntity2.getDataEntity());
            DynamicObject partner2 = (DynamicObject) dataModel.getValue(PROP_BIZPARTNER);
            // Marking a later row here makes the outer loop skip it, so its empty-partner error is
            // not added twice.
            if (null == partner2) {
                addErrorMessage(dataEntity2, ResManager.loadKDString("商务伙伴字段值不能为空。", "BizPartnerUserSaveValidator_6", SYSTEM_TYPE));
                removeIndex[j] = true;
            } else {
                Long bizPartnerId2 = (Long) partner2.getPkValue();
                String email2 = (String) dataModel.getValue(PROP_EMAIL);
                String phone2 = (String) dataModel.getValue(PROP_PHONE);
                // An empty value never matches, so two rows that both lack an email are not
                // duplicates on that ground.
                boolean sameEmail = StringUtils.isNotEmpty(email2) && email2.equals(email);
                boolean samePhone = StringUtils.isNotEmpty(phone2) && phone2.equals(phone);
                // Example: rows 0 and 2 both have partner 100 and the same email, so both are
                // marked and get the error, and neither is saved.
                boolean isRepetition = bizPartnerId2.equals(bizPartnerId) && (sameEmail || samePhone);
                if (isRepetition) {
                    removeIndex[j] = true;
                    addErrorMessage(dataEntity2, ResManager.loadKDString("该用户在当前商务伙伴下数据重复。", "BizPartnerUserSaveValidator_7", SYSTEM_TYPE));
                    // Row i gets its message once, even when several later rows repeat it.
                    if (!removeIndex[i]) {
                        addErrorMessage(dataEntities[i], ResManager.loadKDString("该用户在当前商务伙伴下数据重复。", "BizPartnerUserSaveValidator_7", SYSTEM_TYPE));
                        removeIndex[i] = true;
                    }
                }
            }
        }
    }

    /**
     * 导入的用户在同一家商务伙伴下已存在（用户相同，或电话号码、邮箱相同）时，设置为库中已经存在的用户并报错；
     * 否则根据电话号码和邮箱查询到的用户（如果有），设置为当前新建用户
     * @param rowDataModel rowDataModel
     * @param rowDataEntity rowDataEntity
     * @param dbPartnerUsers dbPartnerUsers
     * @param dbPartnerUsersFromPhoneAndEmail dbPartnerUsersFromPhoneAndEmail
     */
    private void existPartnerValidate(RowDataModel rowDataModel, ExtendedDataEntity rowDataEntity, Map<Long, List<DynamicObject>> dbPartnerUsers, Map<String, DynamicObject> dbPartnerUsersFromPhoneAndEmail) {
        DynamicObject bizPartner = (DynamicObject) rowDataModel.getValue(PROP_BIZPARTNER);
        Long bizPartnerId = (Long) bizPartner.getPkValue();
        // Holds enabled stored records of this partner that are admins or belong to users in the
        // batch.
        List<DynamicObject> partnerUsers = dbPartnerUsers.get(bizPartnerId);
        // 判断记录是否已存在
        boolean newPartnerUser= isNewPartnerUser(partnerUsers, rowDataEntity);
        // Updates of an existing record skip the duplicate check.
        if (!newPartnerUser) {
            return;
        }
        // 当前页面输入的user
        DynamicObject user = (DynamicObject) rowDataModel.getValue(PROP_USER);
        //当前页面输入的user的 手机和邮箱
        String phone = (String) rowDataModel.getValue(PROP_PHONE);
        String email = (String) rowDataModel.getValue(PROP_EMAIL);
        //遍历该商务伙伴下的商务伙伴用户
        if (!CollectionUtils.isEmpty(partnerUsers)) {
            for (DynamicObject partnerUser : partnerUsers) {
                // Stored records without a user cannot match and are skipped.
                Long dbUser = partnerUser.getLong("user.id");
                if(dbUser == null) {
                    continue;
                }
                // 遍历库中已存在该商务伙伴下所有用户
                boolean samePhone = false;
                boolean sameEmail = false;
                //如果新建的用户上存在用户，则判断用户是否一致，如果一致，则设置当前对象为数据库存在对象
                if(user != null && user.getPkValue().equals(dbUser)) {
                    rowDataModel.setValue(PROP_USER, dbUser);
                    addErrorMessage(rowDataEntity, ResManager.loadKDString("该用户在当前商务伙伴下已存在。", "BizPartnerUserSaveValidator_8", SYSTEM_TYPE));
                    return;
                } else {
                    //判断同一家商务伙伴，相同手机号码或者邮箱的商务伙伴用户是否存在
                    samePhone = StringUtils.isNotEmpty(phone) && phone.equals(partnerUser.getString("user.phone"));
                    sameEmail = StringUtils.isNotEmpty(email) && email.equals(partnerUser.getString("user.email"));
                    if (samePhone || sameEmail) {
                        rowDataModel.setValue(PROP_USER, dbUser);
                        addErrorMessage(rowDataEntity, ResManager.loadKDString("该用户在当前商务伙伴下已存在。", "BizPartnerUserSaveValidator_8", SYSTEM_TYPE));
                        return;
                    }
                }
            }
        }
        //判断最新的用户是否是空，如果是空，设置user为按电话或邮箱查询到的用户，否则为上面的user
        if(rowDataModel.getValue(PROP_USER) == null && StringUtils.isNotEmpty(phone)) {
            rowDataModel.setValue(PROP_USER, dbPartnerUsersFromPhoneAndEmail.get(phone));
        }
        if(rowDataModel.getValue(PROP_USER) == null && StringUtils.isNotEmpty(email)) {
            rowDataModel.setValue(PROP_USER, dbPartnerUsersFromPhoneAndEmail.get(email));
        }
    }

    /**
     *判断商务伙伴用户是新建的还是本次更新的,如果当前id已经在给定的商务伙伴列表中，则说明是更新的
     */
    private boolean isNewPartnerUser(List<DynamicObject> dbPartnerUsers, ExtendedDataEntity rowDataEntity) {
        // A pk of 0 is treated as unsaved, so the method returns true when the list is empty, the
        // pk is 0 or no stored id equals the pk.
        Object curPkValue = rowDataEntity.getBillPkId();
        if (!CollectionUtils.isEmpty(dbPartnerUsers) && !curPkValue.equals(0L)) {
            for (DynamicObject partnerUser : dbPartnerUsers) {
                if (curPkValue.equals(partnerUser.getLong("id"))) {
                    // 在更新时，rowDataEntity的实体id与DynamicObject的id相等，return false
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 邮箱校验
     */
    private void emailValidate(ExtendedDataEntity rowDataEntity, RowDataModel rowDataModel) {
        String email = (String) rowDataModel.getValue(PROP_EMAIL);
        // An empty email passes; only a non-empty one must be a valid address.
        if (StringUtils.isNotEmpty(email) && !kd.bos.dataentity.utils.StringUtils.isEmail(email)) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("邮箱格式不正确。", "BizPartnerUserSaveValidator_9", SYSTEM_TYPE));
        }
    }

    /**
     * 导入模板中设置的类型是否大于5种，或者是机器人、管理员两种，或者编码对应基础类型是否存在
     * @param userTypeIdSet    系统里面存在的用户类型id
     * @param rowDataEntity    商务伙伴人员数据
     * @param userType         设置的用户类型id（多个用逗号隔开）
     */
    private void typeValidate(Set<Object> userTypeIdSet, ExtendedDataEntity rowDataEntity, Object userType) {
        // Input is a comma-separated list of type ids; empty pieces, as from ",3,,5", are skipped.
        String[] types = userType.toString().split(",");
        StringBuilder validateType = new StringBuilder();
        // The stored value starts and ends with a comma, e.g. input "3,5" becomes ",3,5,".
        validateType.append(',');
        int count = 0;
        for (String type : types) {
            if(StringUtils.isEmpty(type)) {
                continue;
            }
            Long typeId = null;
            // A piece that is not a number is logged, then skipped: it is neither counted nor
            // written back.
            try {
                typeId = Long.valueOf(type);
                validateType.append(typeId);
                validateType.append(',');
            } catch (Exception e) {
                LOGGER.error(String.format(ResManager.loadKDString("类型解析异常，传入类型id为：%s", "BizPartnerUserSaveValidator_10", SYSTEM_TYPE), type), e);
            }
            if (typeId == null) {
                continue;
            }
            count++;
            // Ids 6 and 7 are rejected with the message that forbids robot or administrator types,
            // and checking stops.
            if("6".equals(typeId.toString()) || "7".equals(typeId.toString())) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("商务伙伴用户类型不允许设为机器人或管理员。", "BizPartnerUserSaveValidator_11", SYSTEM_TYPE));
                return;
            }
            // Counted before this test, so the sixth valid id triggers the error.
            if (count > 5) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("“类型”不能超过5种，请重新选择。", "BizPartnerUserSaveValidator_12", SYSTEM_TYPE));
                return;
            }
            // Ids are checked in order and the first unknown one returns at once, leaving the
            // row's type field unchanged.
            if (!userTypeIdSet.contains(typeId)) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("类型字段值有误。", "BizPartnerUserSaveValidator_13", SYSTEM_TYPE));
                return;
            }
        }
        // Example: input "," or "x" yields count 0 and this error.
        if (count <= 0) {
            addErrorMessage(rowDataEntity, ResManager.loadKDString("类型字段请至少选中一种。", "BizPartnerUserSaveValidator_14", SYSTEM_TYPE));
        }
        //设置保存的类型为','合并的类型字符串
        rowDataEntity.setValue(PROP_TYPE, validateType.toString());
    }

    /**
     * 根据当前的所有的商务伙伴人员数据，查询出现在所包含的商务伙伴下的管理员以及当前用户相关的商务伙伴人员
     * 如果现有商务伙伴人员中包含管理员：构建商务伙伴-管理员对应关系
     * @param currentPartnerIds     当前商务伙伴人员数据包含的所有的商务伙伴
     * @return 处理结果有：
     *          1、返回当前商务伙伴人员数据包含的所有的商务伙伴的已录入人员
     *          2、获取管理员与商务伙伴的对应关系【adminPartnerMapFromDb】
     *          3、获取用户是否为职员的对应关系【用户为主键】
     */
    private Map<Long, List<DynamicObject>> getBizPartnerUserFromDb(Set<Long> currentPartnerIds, Set<Long> currentUserIds, Map<Long, DynamicObject> adminPartnerMap, Map<Long, Boolean> staffMap) {
        // No partners means no query: an immutable empty map is returned and the admin and staff
        // maps stay empty.
        if (CollectionUtils.isEmpty(currentPartnerIds)) {
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> partnerUserMap = new HashMap<>(16);
        // Final filter is "partner in batch partners AND (isadmin OR user in batch users)".
        QFilter filter = new QFilter(PROP_BIZPARTNER, "in", currentPartnerIds);
        QFilter adminfilter = new QFilter(PROP_ISADMIN, "=", true);
        QFilter userQfilter = new QFilter(PROP_USER, "in", currentUserIds);
        //这里是数据库中同一家商务伙伴下，其他的管理员
        adminfilter.or(userQfilter);
        filter.and(adminfilter);
        // One user can appear in several rows, for instance once per partner record.
        DynamicObjectCollection collection = QueryServiceHelper.query(MAINENTITY_BIZPARTNERUSER,SELECT_FIELDS,filter.toArray());
        // 只处理当前界面相关商务伙伴
        for (DynamicObject dynamicObject : collection) {
            Long partnerId = dynamicObject.getLong("bizpartner.id");
            List<DynamicObject> partnerUsers = partnerUserMap.computeIfAbsent(partnerId, k -> new ArrayList<>(10));
            // Disabled records are left out of the partner lists but still supply admin and staff
            // data.
            if (dynamicObject.getBoolean("enable")){
                partnerUsers.add(dynamicObject);
            }
            if (dynamicObject.getBoolean(PROP_ISADMIN)) {
                adminPartnerMap.put(partnerId, dynamicObject);
            }
            // 保存当前的userId和用户是否是员工的
            Long userID = dynamicObject.getLong("user.id");
            Long userType = dynamicObject.getLong("user.usertypes.fbasedataid");
            boolean isStaff = userType.equals(1L);
            // Once a user is recorded as staff it is not overwritten, so type 2 then 1 gives true
            // and type 1 then 2 stays true; any staff row makes the user staff.
            boolean alreadyRecorded = staffMap.getOrDefault(userID, false);
            if(alreadyRecorded) {
                continue;
            }
            staffMap.put(userID, isStaff);
        }
        return partnerUserMap;
    }
}
