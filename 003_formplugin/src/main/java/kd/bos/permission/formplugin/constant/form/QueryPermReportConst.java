/*
 * String keys for the filter and selection controls of a permission query report form, kept in one
 * place so plugins use the same control identifiers.
 */
package kd.bos.permission.formplugin.constant.form;

public interface QueryPermReportConst
{
    public static final String SELECT_DIM_TYPE = "selectdimtype";
    public static final String ORG_FILTER = "orgfilter";
    public static final String DIM_FILTER = "dimfilter";
    public static final String USER_FILTER = "userfilter";
    public static final String CLOUD_FILTER = "cloudfilter";
    public static final String APP_FILTER = "appfilter";
    public static final String ENTITY_FILTER = "entityfilter";
    /**
     * Several values differ from their constant names: PERM_FILTER is "permitemfilter", while
     * ROLE_FILTER and BIZROLE_FILTER are "selectrole" and "selectbizrole".
     */
    public static final String PERM_FILTER = "permitemfilter";
    public static final String SELECT_PERM_STATUS = "selectpermstatus";
    public static final String ROLE_FILTER = "selectrole";
    public static final String BIZROLE_FILTER = "selectbizrole";
}
