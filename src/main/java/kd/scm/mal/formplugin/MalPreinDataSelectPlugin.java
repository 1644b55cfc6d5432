/*
 * Shows a selection grid whose columns and rows come at runtime from another entity, named by the
 * entityid custom param. Each hook builds a fresh ExtendEntryentity for that entity.
 * loadCustomControlMetas sends the column metadata to the client, getEntityType registers the same
 * fields on a cloned form type, createNewData fills up to 5000 rows, and beforeBindData adds
 * runtime field controls to the grid. Clicking btnok returns the selected rows' ids to the parent
 * as a comma-separated string and closes the form. Without entityid each hook returns without
 * extending anything.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class MalPreinDataSelectPlugin extends AbstractFormPlugin implements ClickListener{
    	
	private final static String KEY_ENTRYENTITY = "entryentity";
	private final static String ENTITYID = "entityid";
	/**
	 * 用来按单据字段动态扩展分录的列和行
	 */
	private static class ExtendEntryentity {
		String entityId;
		MainEntityType mainEntityType;
		List<IDataEntityProperty> dataEntityPropertyCol;
		String entryentity;
		/**
		 * Maps field names to the fields stored in the database, and these keys are the values
		 * copied into each grid row.
		 */
		Map<String,IDataEntityProperty> keyPropMap;
		
		ExtendEntryentity(String entityId,String entryentity) {
			// With a null entityId all fields stay null, but every hook checks for null before
			// constructing one.
			if (entityId == null) return;
			this.entityId = entityId;
			this.entryentity = entryentity;
	        this.mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
	        dataEntityPropertyCol = new ArrayList<>();
	        mainEntityType.getProperties().forEach(iDataEntityProperty -> {
				// A field is kept only if it is a simple property with a database alias, outside
				// any table group, and is not id, long, currency, multi-language, modifier or
				// date-time.
				boolean notAdd =  "id".equals(iDataEntityProperty.getName())
				// 不要long字段 忽略 base 类型字段
                || (iDataEntityProperty instanceof LongProp) ||(iDataEntityProperty instanceof CurrencyProp)|| (iDataEntityProperty instanceof MuliLangTextProp)|| (iDataEntityProperty instanceof ModifierProp)
                || !(iDataEntityProperty instanceof DynamicSimpleProperty)
                || iDataEntityProperty instanceof DateTimeProp
				|| StringUtils.isNotEmpty(iDataEntityProperty.getTableGroup())
				|| StringUtils.isEmpty(iDataEntityProperty.getAlias());
				if (notAdd)
					return;
				dataEntityPropertyCol.add(iDataEntityProperty);
			});
	        // id is dropped by the filter above and re-added last as a text property copying its
	        // alias, display name and name, so it appears as a column and click can return it.
	        TextProp idTextProp = new TextProp();
	        IDataEntityProperty idProp = mainEntityType.getProperties().get("id");
	        idTextProp.setAlias(idProp.getAlias());
	        idTextProp.setDisplayName(idProp.getDisplayName());
	        idTextProp.setName(idProp.getName());
	        dataEntityPropertyCol.add(idTextProp);

	        keyPropMap = new HashMap<>();
	        dataEntityPropertyCol.forEach(iDataEntityProperty -> {
	        	if(!iDataEntityProperty.isDbIgnore()) {
					keyPropMap.put(iDataEntityProperty.getName(), iDataEntityProperty);
				}
			});
		}
		/**
		 * Builds the entry layout with one text column per kept field, keyed by field name, and
		 * gives the id column a localized primary-key label.
		 */
		EntryAp createDynamicEntryAp() {
			EntryAp entryAp = new EntryAp();
			entryAp.setKey("entryap");
			dataEntityPropertyCol.forEach(iDataEntityProperty -> {
				EntryFieldAp fieldAp = new EntryFieldAp();
				fieldAp.setId(iDataEntityProperty.getName());
				fieldAp.setKey(iDataEntityProperty.getName());
				fieldAp.setName(iDataEntityProperty.getDisplayName());
				TextField field = new TextField();
				if ("id".equals(iDataEntityProperty.getName())) {
					fieldAp.setName(new LocaleString(ResManager.loadKDString("主键", "MalPreinDataSelectPlugin_0", "scm-mal-formplugin", new Object[0])));
				}
				field.setId(iDataEntityProperty.getName());
				field.setKey(iDataEntityProperty.getName());
				fieldAp.setField(field);
				entryAp.getItems().add(fieldAp);
			});
			return entryAp;
		}
		/**
		 * Registers a clone of each kept field on the entryentity of a cloned main type, and
		 * installs that clone as the form's entity type so rows can hold the fields.
		 */
		void registDynamicProps (GetEntityTypeEventArgs e){
			MainEntityType oldMainType = e.getOriginalEntityType();
			MainEntityType newMainType=null;
			try {
				newMainType = (MainEntityType)oldMainType.clone();
			} catch (CloneNotSupportedException exp) {
				throw new KDException(exp,new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
 			}
			EntryType entryType = (EntryType)newMainType.getAllEntities().get(entryentity);
			dataEntityPropertyCol.forEach(prop -> {
				try {
					entryType.registerSimpleProperty((DynamicSimpleProperty)prop.clone());
				} catch (CloneNotSupportedException ex) {
					throw new KDBizException(ex.getMessage());
				}
			});
			e.setNewEntityType(newMainType);
		}
		DynamicObject extendInCreateNewData(DynamicObject dataEntity) {

			DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryentity);
			Set<String> keySet = keyPropMap.keySet();
			// Sorts by the entity's first create-date field, newest first. With no such field the
			// order string is empty.
			String orderBy = this.getOrderBy(BusinessDataServiceHelper.newDynamicObject(entityId).getDynamicObjectType());
			try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, getSelectField(),
					null, orderBy,5000)){
				ds.forEach(row ->{
					DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
					keySet.forEach(key ->{
						//空值处理
						if(row.get(key) != null){
							newRow.set(key, String.valueOf(row.get(key)));
						}
					});
					rows.add(newRow);
				});
			}
			return dataEntity;
		}

		/**
		 * 获取排序字段
		 * @param dynamicObjectType
		 * @return
		 */
		private String getOrderBy(DynamicObjectType dynamicObjectType) {
			DataEntityPropertyCollection dataEntityPropertyCollection = dynamicObjectType.getProperties();
			for (IDataEntityProperty property : dataEntityPropertyCollection) {
				//按创建时间倒序
				if (property instanceof CreateDateProp) return property.getName()+" desc";
			}
			return "";
		}

		/**
		 * 获取列表查询字段
		 * @return
		 */
		String getSelectField(){
			StringBuilder sb = new StringBuilder();
			dataEntityPropertyCol.forEach(iDataEntityProperty -> {
				//不查询不存在数据库中的字段
				if (!iDataEntityProperty.isDbIgnore()) {
					sb.append(iDataEntityProperty.getName()).append(',');
				}
			});
			// Drops the trailing comma, so "a,b,id," becomes "a,b,id".
			sb.delete(sb.length()-1, sb.length());
			return sb.toString();
		}
	}

	@Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    	super.loadCustomControlMetas(e);
		String entityid = getEntityId((FormShowParameter)e.getSource());
		if(null == entityid)
    			return;
		ExtendEntryentity extendEntryentity = new ExtendEntryentity(entityid, KEY_ENTRYENTITY);
		EntryAp entryAp = extendEntryentity.createDynamicEntryAp();
		Map<String, Object> mapEntry = new HashMap<>();
		mapEntry.put("id",KEY_ENTRYENTITY);
		// Only the columns of the built control go to the client, under the grid id entryentity.
		mapEntry.put("columns",entryAp.createControl().get("columns"));
		e.getItems().add(mapEntry);
    }
    
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
		// This hook reads entityid from the view's show parameter, while loadCustomControlMetas
		// reads it from the event source.
		String entityid = getEntityId(this.getView().getFormShowParameter());
		if(null == entityid)
			return;
		ExtendEntryentity extendEntryentity = new ExtendEntryentity(entityid, KEY_ENTRYENTITY);
		extendEntryentity.registDynamicProps(e);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        // The data object is built on the model's entity type, which getEntityType has extended
        // with the dynamic fields.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());

		String entityid = getEntityId(this.getView().getFormShowParameter());
		if(null == entityid)
			return;
		ExtendEntryentity extendEntryentity = new ExtendEntryentity(entityid, KEY_ENTRYENTITY);
		e.setDataEntity(extendEntryentity.extendInCreateNewData(dataEntity));
    }
    
    @Override
    public void beforeBindData(EventObject e) {
    	String entityid = getEntityId(this.getView().getFormShowParameter());
		if(null == entityid)
			return;

		ExtendEntryentity extendEntryentity = new ExtendEntryentity(entityid, KEY_ENTRYENTITY);
		EntryAp entryAp = extendEntryentity.createDynamicEntryAp();
		// Each runtime field control is bound to this view and added to the grid, so the
		// server-side grid also holds the dynamic columns.
		EntryGrid entryGrid = this.getView().getControl(KEY_ENTRYENTITY);
		Container container = (Container)entryAp.buildRuntimeControl();

		List<Control> fieldEdits = container.getItems();
		for (Control fieldEdit : fieldEdits) {
			fieldEdit.setView(this.getView());
			entryGrid.getItems().add(fieldEdit);
		}
		
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
		int i = 1;
    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button bt = (Button)evt.getSource();
		if ("btnok".equals(bt.getKey())) {
			EntryGrid entryGrid = (EntryGrid)this.getControl(KEY_ENTRYENTITY);
			// An empty selection leads to an empty string being returned to the parent.
			int[] indexs = entryGrid.getSelectRows();
			StringBuilder pksb = new StringBuilder();

			DynamicObject dyn;
			for(int i = 0; i < indexs.length; ++i) {
				dyn = this.getModel().getEntryRowEntity(KEY_ENTRYENTITY, indexs[i]);
				// Ids are joined with commas, so rows with ids 10 and 11 give "10,11".
				pksb.append(dyn.getString("id")).append(',');
			}
			if (pksb.length() > 0) {
				pksb.delete(pksb.length()-1, pksb.length());
			}
			this.getView().returnDataToParent(pksb.toString());
			this.getView().close();
		}
	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
		// btncancel is registered as well, but click acts only on btnok.
		this.addClickListeners("btnok","btncancel");
    }
	
	/**
	 * The entityid custom param is expected to be a String.
	 */
	protected String getEntityId(FormShowParameter fsp) {
		return (String) fsp.getCustomParam(ENTITYID);
	}

    @Override
	public void afterCreateNewData(EventObject e) {

	}
}
