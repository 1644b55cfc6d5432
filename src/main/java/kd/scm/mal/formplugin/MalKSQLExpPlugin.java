/*
 * Backs a developer form that builds and checks KSQL scripts for records of a chosen entity. The
 * user picks an entity and selects record ids through the mal_selectdata dialog, whose returned
 * value closedCallBack writes to the id field. From there the user generates the script into the
 * ksqltext editor, validates it against the entity's database route, views the selected records or
 * opens the platform's KSQL translation tool. Every registered button click first passes the
 * beforeClick gate, so none of these actions run unless it allows them.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.SystemProperties;
import kd.scm.common.util.BillFormUtil;
import kd.scm.mal.formplugin.sqlscipt.MalTransInner;

/**
 * KSQL脚本生成及校验插件
 */

public class MalKSQLExpPlugin extends AbstractFormPlugin implements ClickListener{

	private static final String PARTITION = ",";

	private static final String ENTITYID = "entityid";

	private static final String MAL_SELECTDATA = "mal_selectdata";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only these five button keys reach click, where each key maps to one action.
		addClickListeners("onekey", "btnselectdata","translate","detail","check");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		if(!checkPassword()){
			this.getView().showErrorNotification("password error");
			evt.setCancel(true);
		}
	}

	/**
	 * Passes with no input for the listed tenant codes. For any other tenant, the sqlpwdstr field
	 * text must equal the MAL_KSQL_PWDSTR system property for the current environment.
	 */
	private boolean checkPassword() {
		if (Stream.of("tenant_devscm_dev",
				"tenant_feature_sit_scm_test",
				"tenant_feature_sit_smoke",
                "tenant_feature_sit_scm_smoke",
                "tenant_patchscm_smoke",
				"patchscm",
				"baseline_a",
				"baseline_b",
				"baseline_c",
				"baseline_d",
                "baseline_smoke",
                "tenant_devscm_test").anyMatch(tenantCode -> StringUtils
                .equals(RequestContext.get().getTenantCode(), tenantCode))){
            return true;
        }
        return StringUtils.equals(String.valueOf(this.getModel().getValue("sqlpwdstr")),
                SystemProperties.getWithEnv("MAL_KSQL_PWDSTR"));
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button bt = (Button)evt.getSource();
		switch(bt.getKey()){
			case "onekey":{
				oneKeyGenerateSQL();
				break ;
			}
			case "btnselectdata":{
				openSelectDataWin();
				break ;
			}
			case "translate":{
				openKSQLTransWindow();
				break ;
			}
			case "detail":{
				openDetail();
				break ;
			}
			case "check":{
				checkksql();
				break ;
			}
		}
	}

	private void checkksql(){
		// Validation runs against the database route of the selected entity's metadata, so the
		// same script may check differently for different entities. MalTransInner.checkKsql
		// returns error text, and a blank result counts as success.
		CodeEdit codeSQLshow = (CodeEdit)this.getView().getControl("ksqltext");

		String sqls = codeSQLshow.getText();

		DynamicObject entityDyn = (DynamicObject)this.getModel().getValue("entity");

		if(entityDyn==null){
			getView().showTipNotification(ResManager.loadKDString("请选择实体对象。", "MalKSQLExpPlugin_0", "scm-mal-formplugin", new Object[0]));
			return ;
		}
		String entityKey=entityDyn.getString("number");

		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityKey);

		String dbRouteKey = mainEntityType.getDBRouteKey();

		String error = MalTransInner.checkKsql(dbRouteKey,sqls);

		if(StringUtils.isNotBlank(error)){
			getView().showTipNotification(error);
		}else{
			getView().showTipNotification("check success!");
		}
	}

	private void openDetail() {
		// The id field holds comma-separated record ids. One id opens that bill read-only; several
		// open a read-only list filtered to them, e.g. 101,102 shows a list of two records. Each
		// id must parse as a long.
		String ids = (String)(this.getModel().getValue("id"));
		if(StringUtils.isNotEmpty(ids)){
			String[] idArr = ids.split(PARTITION);
			String entityId = this.getEntityId();
			if(StringUtils.isEmpty(entityId)){
				return ;
			}
			if(idArr.length == 1){
				BillShowParameter billShowParameter = BillFormUtil.assembleShowBillFormParam(entityId,
						ShowType.Modal, OperationStatus.VIEW, Long.parseLong(idArr[0]), null, null);
				this.getView().showForm(billShowParameter);
			}else{
				ListShowParameter listShowParameter = new ListShowParameter();
				listShowParameter.setBillFormId(entityId);
				listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				listShowParameter.setStatus(OperationStatus.VIEW);
				List<QFilter> qFilters = new ArrayList<>();
				Set<Long> idSet = new HashSet<>(32);
				for(String id : idArr){
					idSet.add(Long.valueOf(id));
				}
				qFilters.add(new QFilter("id", "in", idSet));
				listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
				this.getView().showForm(listShowParameter);
			}
		}
	}

	/**
	 * 打开数据选择窗口
	 *
	 */
	protected void openSelectDataWin(){
		FormShowParameter fsp = new FormShowParameter();

		fsp.setFormId(MAL_SELECTDATA);

		// 打开方式设置
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		String entityId = this.getEntityId();
		// getEntityId has already shown a tip when it returns empty, so this returns quietly.
		if(StringUtils.isEmpty(entityId)){
			return ;
		}
		fsp.setCustomParam(ENTITYID, entityId);
		fsp.setCloseCallBack(new CloseCallBack(this, MAL_SELECTDATA));

		this.getView().showForm(fsp);
	}

	/**
	 * Returns the entity number, or an empty string after showing a tip when no entity is chosen;
	 * callers treat empty as a signal to stop.
	 */
	private String getEntityId(){
		DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("entity");
		if(dynamicObject == null){
			getView().showTipNotification(ResManager.loadKDString("请选择实体对象。", "MalKSQLExpPlugin_0", "scm-mal-formplugin", new Object[0]));
			return "";
		}
		return dynamicObject.getString("number");
	}



	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only the data selection dialog writes back, and its return value replaces the id field
		// as is.
		if(MAL_SELECTDATA.equals(closedCallBackEvent.getActionId())){
			Object retrunData = closedCallBackEvent.getReturnData();
			if(retrunData!=null){
				this.getModel().setValue("id", retrunData);
			}
		}
	}

	protected void oneKeyGenerateSQL() {
		// Without ids or an entity this returns with no message, unlike the other actions.
		String idsStr = (String)(this.getModel().getValue("id"));
		if(StringUtils.isEmpty(idsStr)){
			return ;
		}
		String[] ids = idsStr.split(",");

		DynamicObject entityDyn = (DynamicObject)this.getModel().getValue("entity");

		if(entityDyn==null){
			return ;
		}
		String entityKey=entityDyn.getString("number");

		String sql = MalTransInner.generateSQL(entityKey, ids);

		CodeEdit codeSQLshow = (CodeEdit)this.getView().getControl("ksqltext");

		// 0E-10 is how BigDecimal.toString writes a zero with scale 10, and every such text in the
		// script becomes 0.
		sql=sql.replaceAll("0E-10", "0");

		codeSQLshow.setText(sql);

	}

	public void openKSQLTransWindow(){
		// Opens the platform KSQL translation form as a fixed 1200 by 900 pixel modal with no
		// close callback, so nothing flows back into this form.
		IFormView parentView = this.getView();
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_frame_ksqltrans");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css=new StyleCss();
		css.setWidth("1200px");
		css.setHeight("900px");
		parameter.getOpenStyle().setInlineStyleCss(css);
		parameter.setCaption(ResManager.loadKDString("KSQL翻译工具", "MalKSQLExpPlugin_1", "scm-mal-formplugin", new Object[0]));
		parentView.showForm(parameter);
	}

}
