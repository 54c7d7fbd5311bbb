/*
 * Loads runtime menu rows from the metadata database and groups them by application.
 * getAppIdMenuRuntimeListMap joins t_meta_menuruntime with t_meta_bizapp and can limit the result
 * to given app ids bound as parameters. Its result handler turns each row into an AppMenuInfo and
 * appends it to that app's list.
 */
package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMenuInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MenuHelper {

	private static Log log = LogFactory.getLog(MenuHelper.class);

	/**
	 * 取得appIdMenuRuntimeListMap
	 *         
	 * @return Map<String, List<AppMenuInfo>>
	 */
	public static Map<String, List<AppMenuInfo>> getAppIdMenuRuntimeListMap(Set<String> appIdSet) {
		StringBuilder sb = new StringBuilder();
		sb.append("select a.fid, a.fseq, a.fappid, a.fformid, a.fparamtype, a.fparams, a.fopentype, a.fparentid, a.fnavivector, a.fshortcuticon, a.fpermission, b.fid appId ");
		sb.append(" from t_meta_menuruntime a ");
		sb.append(" inner join t_meta_bizapp b on a.fappid = b.fnumber ");
		// The 1=1 condition lets the optional id filter always be appended with a leading "and".
		sb.append(" where 1=1 ");
		// params stays null for a null or empty set, so the query then has no id filter and
		// returns menus for every app the join matches.
		Object[] params = null;
		if(null != appIdSet && !appIdSet.isEmpty()) {
			// bind each app id as a parameter rather than concatenating it into the SQL
			String placeholders = String.join(",", Collections.nCopies(appIdSet.size(), "?"));
    		// All placeholders are identical, so the set's iteration order needs no matching;
    		// three ids give "in (?,?,?)".
    		sb.append(" and b.fid in (").append(placeholders).append(")");
    		params = appIdSet.toArray();
    	}
		
		return DB.query(DBRoute.meta, sb.toString(), params,
				new ResultSetHandler<Map<String, List<AppMenuInfo>>>() {
					@Override
					public Map<String, List<AppMenuInfo>> handle(ResultSet rs) throws Exception {
						Map<String, List<AppMenuInfo>> map = new HashMap<>(8);
						AppMenuInfo one = null;
						while (rs.next()) {
							one = new AppMenuInfo();
							String appId = rs.getString("appId");
							one.setId(rs.getString("fid"));
							one.setSeq(rs.getShort("fseq"));
							one.setAppId(rs.getString("fappid"));
							one.setFormId(rs.getString("fformid"));
							one.setParamType(rs.getString("fparamtype"));
							one.setParams(rs.getString("fparams"));
							one.setOpenType(rs.getString("fopentype"));
							one.setParentId(rs.getString("fparentid"));
							one.setNaviVector(rs.getString("fnavivector"));
							one.setShortcutIcon(rs.getString("fshortcuticon"));
							one.setPermission(rs.getString("fpermission"));
							// Rows are grouped under the joined bizapp fid, not the menu's fappid.
							// An app with no menu rows gets no key, and the order within each list
							// follows the unordered query result.
							if (map.containsKey(appId)) {
								map.get(appId).add(one);
							} else {
								List<AppMenuInfo> list = new ArrayList<AppMenuInfo>();
								list.add(one);
								map.put(appId, list);
							}
						}
						
						return map;
					}
				});
	}	

}
