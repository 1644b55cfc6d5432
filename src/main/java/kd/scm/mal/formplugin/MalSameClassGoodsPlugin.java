/*
 * Builds a filter panel with one checkbox per sale attribute value for a goods search result, and
 * handles the compare and purchase actions on that result grid. The attribute list arrives as a
 * JSON string in the "attrs" custom parameter. Four handlers parse it again: getEntityType,
 * loadCustomControlMetas, afterCreateNewData and afterBindData. Each run of keyConvert numbers the
 * values the same way for the same string, so checkbox keys agree between the entity properties,
 * the control metadata and the panel rows. The page cache links the handlers: the list of checkbox
 * keys feeds onGetControl, and the flags isfristadd and isExistRecord pass compare state from
 * beforeDoOperation to afterDoOperation.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.scm.mal.domain.model.compare.MalCompareRecord;
import kd.scm.mal.domain.model.goods.MalSaleAttr;
import kd.scm.mal.domain.model.goods.MalSimilarGoods;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;

public class MalSameClassGoodsPlugin extends AbstractFormPlugin {

    /**
     * Separator placed between the prefix, the dimension and the generated attribute key in every
     * dynamic control id, e.g. "attrvalue" + "-" + dim + "-" + "attr_3".
     */
    private static final String SPLIT = "-";
    private static final String ATTR_FLEX = "attr_flex";
    private static final String ALLSIMILAR_CONTAINER = "allattrvalue_flex";
    private static final String SALENAME_LABEL = "salename_label";
    private static final String ATTRVALUE_FLEX = "attrvalue_flex";
    private static final String PREFIX_ATTR = "attr_";
    private static final String ATTRVALE_FIELDAP = "attrvalue";
    private static final String ATTRVALUENAME_FLEX = "attrvalname_label";
    /**
     * Page-cache key under which the JSON list of all generated checkbox keys is stored;
     * onGetControl reads the same literal "attrvalue_cache".
     */
    private static final String ATTRVALUEID_CACHE = "attrvalue_cache";
    private static final String ATTRVALUEIDSELECT_CACHE = "attrvalueselect_cache";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The operate key is read from the operation source here, while the add_compare check
        // below uses the event's own getOperateKey; both name the same operation.
        String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        // After compare records are deleted, the whole view is refreshed so the cb_compare
        // checkboxes show the remaining records again.
        if (StringUtils.equals(operateKey, "compare_delete")) {
            this.getView().updateView();
        }
        if (StringUtils.equals(operateKey, "add_purchase")) {
            // Returns the first selected search row's goods id to the parent form and closes this
            // form. With no selection it returns early, which also skips the add_compare branch
            // below.
            EntryGrid search_entryentity = (EntryGrid) this.getView().getControl("search_entryentity");
            int[] selectedRows = search_entryentity.getEntryState().getSelectedRows();
            if (selectedRows.length == 0) {
                return;
            }
            // searchgoods_pk holds the id as a string, so it is cast to String and parsed to long.
            // A non-numeric value would throw NumberFormatException.
            long goodsId = Long.parseLong((String) getModel().getValue("searchgoods_pk", selectedRows[0]));
            this.getView().returnDataToParent(goodsId);
            this.getView().close();
        }
        // isExistRecord is written by beforeDoOperation before this operation ran, so "false"
        // means the goods was not yet in the compare list when the add began.
        if ("add_compare".equals(afterDoOperationEventArgs.getOperateKey()) && !StringUtils.isEmpty(this.getPageCache().get("isExistRecord"))) {
            // Runs only when the parent view exists. It hides the local compare panel, asks the
            // parent to run show_compare, and pushes the parent's queued actions to the client in
            // this response.
            if (!Boolean.parseBoolean(this.getPageCache().get("isExistRecord")) && null != getView().getParentView()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"compare_flex"});
                getView().getParentView().invokeOperation("show_compare");
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Runs only on an add_compare after the first one, when isfristadd is already set. It
        // checks whether the focused row's goods is already among the current user's compare
        // records.
        if (StringUtils.equals(operateKey, "add_compare") && null != this.getPageCache().get("isfristadd")) {
            List<MalCompareRecord> compareRecords = DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords();
            EntryGrid search_entryentity = (EntryGrid) this.getView().getControl("search_entryentity");
            // Uses focus rows rather than selected rows. Without a focused row, isExistRecord
            // keeps its previous cached value.
            int[] focusRows = search_entryentity.getEntryState().getFocusRows();
            if (focusRows.length > 0) {
                // Goods ids are compared as long values; the grid value is converted through
                // String.valueOf before parsing.
                long goodsId = Long.parseLong(String.valueOf(this.getModel().getValue("searchgoods_pk", focusRows[0])));
                boolean isExistRecord = false;
                for (MalCompareRecord compareRecord : compareRecords) {
                    if (compareRecord.getGoodsId().longValue() == goodsId) {
                        isExistRecord = true;
                        break;
                    }
                }
                this.getPageCache().put("isExistRecord", String.valueOf(isExistRecord));
            }
        }
        // On the first add_compare of this page, isfristadd is still null. The block sets it,
        // deletes all compare records of the current user, and clears every cb_compare box. The
        // later add_compare therefore starts from an empty compare list.
        if (StringUtils.equals(operateKey, "add_compare") && null == this.getPageCache().get("isfristadd")) {
            this.getPageCache().put("isfristadd", "1");
            DomainServiceFactory.serviceOf(IMalCompareService.class).deleteCompareRecords(null, RequestContext.get().getCurrUserId());
            int row = this.getModel().getEntryRowCount("search_entryentity");
            // The resets are wrapped in beginInit/endInit, the model's init mode, so they are not
            // handled as user edits of cb_compare.
            this.getModel().beginInit();
            for (int i = 0; i < row; i++) {
                this.getModel().setValue("cb_compare", Boolean.FALSE, i);
            }
            this.getModel().endInit();
            // The first add always counts as a new record, so afterDoOperation opens the compare
            // view on the parent.
            this.getPageCache().put("isExistRecord", "false");
        } else {
            List<MalCompareRecord> compareRecords = DomainServiceFactory.serviceOf(IMalCompareService.class).queryCurrentUserCompareRecords();
            DynamicObjectCollection dos = this.getModel().getDataEntity(true).getDynamicObjectCollection("search_entryentity");
            for (DynamicObject row : dos) {
                if (!compareRecords.stream().anyMatch(e -> StringUtils.equals(String.valueOf(e.getGoodsId()), row.getString("searchgoods_pk")))) {
                    // seq is 1-based, so seq - 1 gives the 0-based row index setValue expects. For
                    // example, seq 3 updates row 2.
                    this.getModel().setValue("cb_compare", Boolean.FALSE, row.getInt("seq") - 1);
                } else {
                    this.getModel().setValue("cb_compare", Boolean.TRUE, row.getInt("seq") - 1);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // attr_root_flex receives one attribute row per MalSimilarGoods, built at runtime after
        // the new data is created.
        Container purSchemeFlexAp = (Container) this.getView().getControl("attr_root_flex");
        Map<String, Object> filterParam = this.getView().getFormShowParameter().getCustomParams();
        // 生成规格属性容器
        List<MalSimilarGoods> malSimilarGoodsList = SerializationUtils.fromJsonStringToList(String.valueOf(filterParam.get("attrs")), MalSimilarGoods.class);
        // Each entry is the control metadata map that createControl produces from one attribute
        // row panel.
        List<Map<String, Object>> paramsList = new ArrayList<>(1024);
        Map<String, String> attrKeyMap = keyConvert(malSimilarGoodsList);
        // Starts from keys already cached by earlier handlers; createAttrvalFieldAp appends to
        // this list, so a key can appear in it more than once.
        List<String> attrValueIdKeys = getAttrValueIdKeys();
        for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
            FlexPanelAp flexPanelAp = createAttrFlex(malSimilarGoods, attrKeyMap, attrValueIdKeys);
            paramsList.add(flexPanelAp.createControl());
        }
        // The key list is saved before the controls are added, so onGetControl can resolve the new
        // checkboxes when the client asks for them.
        this.getPageCache().put(ATTRVALUEID_CACHE, SerializationUtils.toJsonString(attrValueIdKeys));
        purSchemeFlexAp.addControls(paramsList);
        // Only the attr_root_flex container is refreshed, not the whole view.
        this.getView().updateView("attr_root_flex");
    }

    /*
     * 从页面缓存获取所有属性值复选框的key
     */
    private List<String> getAttrValueIdKeys() {
        List<String> attrValueIdKeys = new ArrayList<String>(128);
        if (null == this.getPageCache()) {
            return attrValueIdKeys;
        }
        String caches = this.getPageCache().get(ATTRVALUEID_CACHE);
        if (StringUtils.isNotEmpty(caches)) {
            attrValueIdKeys = SerializationUtils.fromJsonStringToList(caches, String.class);
        }
        return attrValueIdKeys;
    }

    /**
     * 创建商品属性容器
     *
     * @param malSimilarGoods 商品属性
     * @return kd.bos.metadata.form.container.FlexPanelAp
     */
    private FlexPanelAp createAttrFlex(MalSimilarGoods malSimilarGoods, Map<String, String> attrKeyMap, List<String> attrValueIdKeys) {
        FlexPanelAp res = new FlexPanelAp();
        // Id and key are the same, "attr_flex-" + dim. This row is one attribute dimension: a name
        // label followed by a non-wrapping panel of its values.
        res.setId(ATTR_FLEX + SPLIT + malSimilarGoods.getDim());
        res.setKey(ATTR_FLEX + SPLIT + malSimilarGoods.getDim());
        res.setAlignItems("flex-start");
        res.setJustifyContent("flex-start");
        res.setWrap(false);
        // 属性名称
        LabelAp saleNameLabel = createSaleNameLabel(malSimilarGoods);
        // 属性、属性值容器
        FlexPanelAp attrvalueFlex = createAttrValueFlex(malSimilarGoods, attrKeyMap, attrValueIdKeys);
        res.getItems().add(saleNameLabel);
        res.getItems().add(attrvalueFlex);
        return res;
    }

    /**
     * 商品属性、属性值容器
     *
     * @param malSimilarGoods 商品属性
     * @param attrKeyMap      属性值key
     * @return kd.bos.metadata.form.container.FlexPanelAp
     */
    private FlexPanelAp createAttrValueFlex(MalSimilarGoods malSimilarGoods, Map<String, String> attrKeyMap, List<String> attrValueIdKeys) {
        FlexPanelAp res = new FlexPanelAp();
        res.setKey(ALLSIMILAR_CONTAINER + SPLIT + malSimilarGoods.getDim());
        res.setId(ALLSIMILAR_CONTAINER + SPLIT + malSimilarGoods.getDim());
        res.setJustifyContent("flex-start");
        res.setAlignItems("flex-start");
        res.setAlignContent("flex-start");
        res.setIndex(1);
        for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
            FlexPanelAp attrSpuFlex = createAttrSpuFlex(malSimilarGoods, malSaleAttr, attrKeyMap, attrValueIdKeys);
            res.getItems().add(attrSpuFlex);
        }
        return res;
    }

    /**
     * 创建规格属性值容器（复选框及属性值名称）
     */
    private FlexPanelAp createAttrSpuFlex(MalSimilarGoods malSimilarGoods, MalSaleAttr malSaleAttr, Map<String, String> attrKeyMap,
                                          List<String> attrValueIdKeys) {
        FlexPanelAp res = new FlexPanelAp();
        // The value key comes from attrKeyMap. For example, the third value overall in dimension 2
        // gives "attrvalue_flex-2-attr_3".
        res.setKey(ATTRVALUE_FLEX + SPLIT + malSimilarGoods.getDim() + SPLIT + attrKeyMap.get(malSaleAttr.getSaleValue()));
        res.setId(ATTRVALUE_FLEX + SPLIT + malSimilarGoods.getDim() + SPLIT + attrKeyMap.get(malSaleAttr.getSaleValue()));
        res.setJustifyContent("flex-start");
        res.setAlignItems("flex-start");
        // Grow and shrink 0 keep each checkbox and its name at their natural width inside the
        // value panel.
        res.setGrow(0);
        res.setShrink(0);
        res.setWrap(false);
        FieldAp attrItemFieldAp = createAttrvalFieldAp(malSimilarGoods, malSaleAttr, attrKeyMap, attrValueIdKeys);
        res.getItems().add(attrItemFieldAp);
        // 属性值名称
        LabelAp saleNameLabel = createAttrvalNameLabel(malSimilarGoods, malSaleAttr, attrKeyMap);
        res.getItems().add(saleNameLabel);
        return res;
    }

    /**
     * 创建规格属性值容器（仅复选框）
     */
    private FlexPanelAp createAttrSpuLoadFlex(MalSimilarGoods malSimilarGoods, MalSaleAttr malSaleAttr, Map<String, String> attrKeyMap,
                                              List<String> attrValueIdKeys) {
        FlexPanelAp res = new FlexPanelAp();
        res.setKey(ATTRVALUE_FLEX + SPLIT + malSimilarGoods.getDim() + SPLIT + attrKeyMap.get(malSaleAttr.getSaleValue()));
        res.setId(ATTRVALUE_FLEX + SPLIT + malSimilarGoods.getDim() + SPLIT + attrKeyMap.get(malSaleAttr.getSaleValue()));
        res.setJustifyContent("flex-start");
        res.setAlignItems("flex-start");
        res.setGrow(0);
        res.setShrink(0);
        res.setWrap(false);
        FieldAp attrItemFieldAp = createAttrvalFieldAp(malSimilarGoods, malSaleAttr, attrKeyMap, attrValueIdKeys);
        res.getItems().add(attrItemFieldAp);
        return res;
    }

    /**
     * 创建属性值LABEL控件
     */
    private LabelAp createAttrvalNameLabel(MalSimilarGoods malSimilarGoods, MalSaleAttr malSaleAttr, Map<String, String> attrKeyMap) {
        LabelAp res = new LabelAp();
        res.setLabelStyle("1");
        // Unlike the other ids, there is no separator between dim and the attribute key here, e.g.
        // "attrvalname_label-2attr_3". The label text is the raw sale value.
        res.setId(ATTRVALUENAME_FLEX + SPLIT + malSimilarGoods.getDim() + attrKeyMap.get(malSaleAttr.getSaleValue()));
        res.setKey(ATTRVALUENAME_FLEX + SPLIT + malSimilarGoods.getDim() + attrKeyMap.get(malSaleAttr.getSaleValue()));
        res.setName(new LocaleString(malSaleAttr.getSaleValue()));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("10px");
        style.setMargin(margin);
        res.setStyle(style);
        return res;
    }

    /**
     * 创建属性名称LABEL控件
     */
    private LabelAp createSaleNameLabel(MalSimilarGoods malSimilarGoods) {
        LabelAp res = new LabelAp();
        res.setLabelStyle("1");
        res.setId(SALENAME_LABEL + SPLIT + malSimilarGoods.getDim());
        res.setKey(SALENAME_LABEL + SPLIT + malSimilarGoods.getDim());
        res.setAutoTextWrap(true);
        // The attribute name label is fixed at 5% of the row width and wraps long names.
        res.setWidth(new LocaleString("5%"));
        res.setName(new LocaleString(malSimilarGoods.getSaleName()));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("20px");
        margin.setTop("10px");
        style.setMargin(margin);
        res.setStyle(style);
        return res;
    }

    /**
     * Numbers every sale value across all dimensions in list order as attr_1, attr_2, and so on,
     * and returns the map from sale value to key. For example, Red, Blue in the first dimension
     * and S in the second give Red→attr_1, Blue→attr_2, S→attr_3. If the same value text appears
     * twice, the later key replaces the earlier one in the returned map.
     */
    private Map<String, String> keyConvert(List<MalSimilarGoods> malSimilarGoodsList) {
        Map<String, String> res = new HashMap<>(16);
        Map<String, String> reverseMap = new HashMap<>(16);
        int keyUsed = 1;
        for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
            for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                res.put(malSaleAttr.getSaleValue(), PREFIX_ATTR + keyUsed);
                reverseMap.put(PREFIX_ATTR + keyUsed, malSaleAttr.getSaleValue());
                keyUsed++;
            }
        }
        if (null != this.getPageCache()) {
            // The reverse map is stored in the page cache entry by entry (e.g. attr_3 → "S"), so a
            // checkbox key can be mapped back to its sale value text.
            this.getPageCache().put(reverseMap);
        }
        return res;
    }

    private FieldAp createAttrvalFieldAp(MalSimilarGoods malSimilarGoods, MalSaleAttr malSaleAttr, Map<String, String> attrKeyMap, List<String> attrValueIdKeys) {
        FieldAp res = new FieldAp();
        // The key has the form "attrvalue-" + dim + "-" + attr key. It is shared by the FieldAp,
        // its CheckBoxField and the BooleanProp that getEntityType registers under the same name,
        // and it is appended to attrValueIdKeys.
        String key = ATTRVALE_FIELDAP + SPLIT + malSimilarGoods.getDim() + SPLIT + attrKeyMap.get(malSaleAttr.getSaleValue());
        attrValueIdKeys.add(key);
        res.setKey(key);
        res.setId(key);
        // setFireUpdEvt makes a click on the checkbox send an update event to the server.
        res.setFireUpdEvt(true);
        res.setVisible("new,edit,view,init");
        // The name is empty and the title hidden because the value text is shown by the separate
        // label next to the checkbox.
        res.setName(new LocaleString(""));
        res.setFontSize(14);
        res.setShowTitle(false);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("0px");
        padding.setLeft("0px");
        padding.setRight("0px");
        padding.setBottom("0px");
        style.setPadding(padding);
        Margin margin = new Margin();
        margin.setTop("0px");
        margin.setLeft("0px");
        margin.setRight("0px");
        margin.setBottom("0px");
        style.setMargin(margin);
        res.setStyle(style);
        res.setLabelDirection("h");
        res.setWidth(new LocaleString("30px"));
        CheckBoxField checkBoxField = new CheckBoxField();
        Features features = new Features();
        features.setVer(1);
        checkBoxField.setFeatures(features);
        checkBoxField.setId(key);
        checkBoxField.setKey(key);
        checkBoxField.setShowStyle(2);
        checkBoxField.setName(new LocaleString(""));
        res.setField(checkBoxField);
        return res;
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // Builds metadata for each value panel, each holding only its checkbox: "id" is the panel
        // key and "items" its child controls. The client can then render checkboxes whose
        // properties exist in the entity type.
        Map<String, Object> filterParam = ((FormShowParameter) e.getSource()).getCustomParams();
        // 生成规格属性容器
        List<MalSimilarGoods> malSimilarGoodsList = SerializationUtils.fromJsonStringToList(String.valueOf(filterParam.get("attrs")), MalSimilarGoods.class);
        Map<String, String> attrKeyMap = keyConvert(malSimilarGoodsList);
        List<String> attrValueIdKeys = getAttrValueIdKeys();
        for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
            for (MalSaleAttr attr : malSimilarGoods.getMalSaleAttrs()) {
                FlexPanelAp attrSpuLoadFlex = createAttrSpuLoadFlex(malSimilarGoods, attr, attrKeyMap, attrValueIdKeys);
                Map<String, Object> mapEntry = new HashMap<>();
                mapEntry.put("id", attrSpuLoadFlex.getKey());
                mapEntry.put("items", attrSpuLoadFlex.createControl().get("items"));
                e.getItems().add(mapEntry);
            }
        }
        // Unlike afterCreateNewData, the key list is cached here only when it is non-empty.
        if (null != this.getPageCache() && !attrValueIdKeys.isEmpty()) {
            this.getPageCache().put(ATTRVALUEID_CACHE, SerializationUtils.toJsonString(attrValueIdKeys));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the header, search box, compare panels, filters and card view, so only the result
        // rows and the attribute panel remain.
        this.getView().setVisible(Boolean.FALSE, new String[]{"header_flex", "searchcontainer"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"compare_flex", "esconfig_flex", "compare_float_flex"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"attrfilter_container", "categoryfilterpanel1", "filter_container", "flexpanelap11"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"cardentryviewap"});
        Map<String, Object> filterParam = this.getView().getFormShowParameter().getCustomParams();
        List<MalSimilarGoods> list = SerializationUtils.fromJsonStringToList(String.valueOf(filterParam.get("attrs")), MalSimilarGoods.class);
        // With at least one attribute dimension, the fixed-row card entry is shown; with an empty
        // list, the empty-state container is shown instead.
        if (list.size() > 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"emptycontainer"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"cardentryfixrowap2"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"emptycontainer"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"cardentryfixrowap2"});
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        // The original entity type is cloned so that the checkbox properties are added only to
        // this form's copy. A clone failure is rethrown as KDException.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new KDException(ex, new ErrorCode("MyBiddingEdit", ex.getMessage()), new Object[0]);
        }
        Map<String, Object> filterParam = this.getView().getFormShowParameter().getCustomParams();
        List<MalSimilarGoods> malSimilarGoodsList = SerializationUtils.fromJsonStringToList(String.valueOf(filterParam.get("attrs")), MalSimilarGoods.class);
        Map<String, String> attrKeyMap = keyConvert(malSimilarGoodsList);
        List<String> attrValueIdKeys = getAttrValueIdKeys();
        for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
            for (MalSaleAttr attr : malSimilarGoods.getMalSaleAttrs()) {
                // The FieldAp is built only to produce the checkbox key, which also appends it to
                // attrValueIdKeys. Its layout is not used here.
                FieldAp attrItemFieldAp = createAttrvalFieldAp(malSimilarGoods, attr, attrKeyMap, attrValueIdKeys);
                BooleanProp booleanProp = new BooleanProp();
                booleanProp.setName(attrItemFieldAp.getKey());
                // Each checkbox gets a boolean property marked dbIgnore, so its value stays in the
                // form model and is not stored in the database.
                booleanProp.setDbIgnore(true);
                newMainType.registerSimpleProperty(booleanProp);
            }
        }
        this.getPageCache().put(ATTRVALUEID_CACHE, SerializationUtils.toJsonString(attrValueIdKeys));
        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Runs for every control lookup. When the requested key is one of the cached checkbox
        // keys, it returns a new FieldEdit bound to this view and model. Other keys are left to
        // the default lookup.
        String filterValueLabelKeys = this.getPageCache().get("attrvalue_cache");
        if (StringUtils.isNotBlank(filterValueLabelKeys)) {
            List<String> valueList = SerializationUtils.fromJsonStringToList(filterValueLabelKeys, String.class);
            // A linear scan that stops at the first match, so repeated keys in the list do no
            // harm.
            for (int i = 0; i < valueList.size(); i++) {
                if (e.getKey().equals(valueList.get(i))) {
                    FieldEdit res = new FieldEdit();
                    res.setKey(valueList.get(i));
                    res.setId(valueList.get(i));
                    res.setView(this.getView());
                    res.setModel(this.getModel());
                    e.setControl(res);
                    return;
                }
            }
        }
    }
}
