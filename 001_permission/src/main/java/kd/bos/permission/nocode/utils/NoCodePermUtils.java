/*
 * Sets audit fields on a DynamicObject in three nested levels: the common setter calls the
 * maintenance one, which calls the modify one. Objects not loaded from the database count as new,
 * getting enable set to true and creator and creation time filled; every call refreshes modifier
 * and modify time.
 */
package kd.bos.permission.nocode.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 无代码权限数据对象的通用属性设置
 */
public final class NoCodePermUtils {
    
    private NoCodePermUtils() {
    }
    
    /**
     * 设置通用属性：创建人、修改人及时间；新建的数据设为启用
     *
     * @param dataObj 数据对象
     */
    public static void setDynamicObjectCommonProperty(DynamicObject dataObj) {
        // Loaded rows keep their current enable value, so saving again does not re-enable a
        // disabled record.
        if (!dataObj.getDataEntityState().getFromDatabase()) {
            dataObj.set("enable", Boolean.TRUE);
        }
        setDynamicObjectMaintenance(dataObj);
    }
    
    /**
     * 设置维护信息：新建的数据设置创建人和创建时间，并设置修改人和修改时间
     *
     * @param dataObj 数据对象
     */
    public static void setDynamicObjectMaintenance(DynamicObject dataObj) {
        if (!dataObj.getDataEntityState().getFromDatabase()) {
            // Only new objects get a creator, so edits never overwrite who created a row.
            dataObj.set("creator", RequestContext.get().getCurrUserId());
            dataObj.set("createtime", new Date());
        }
        setDynamicObjectModify(dataObj);
    }
    
    /**
     * 设置修改人和修改时间
     *
     * @param dataObj 数据对象
     */
    public static void setDynamicObjectModify(DynamicObject dataObj) {
        dataObj.set("modifier", RequestContext.get().getCurrUserId());
        dataObj.set("modifytime", new Date());
    }
}
