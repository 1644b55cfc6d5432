package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.mal.business.shopcenter.INewShopCenterService;
import kd.scm.mal.business.shopcenter.MalAddressService;
import kd.scm.mal.business.shopcenter.MalDefaultService;
import kd.scm.mal.business.shopcenter.MalInstockService;
import kd.scm.mal.business.shopcenter.MalMyCheckDataService;
import kd.scm.mal.business.shopcenter.MalMyInvoiceService;
import kd.scm.mal.business.shopcenter.MalMyOrderCommentService;
import kd.scm.mal.business.shopcenter.MalMyOrderService;
import kd.scm.mal.business.shopcenter.MalOftenBuyBillService;
import kd.scm.mal.business.shopcenter.MalPackageSelectionService;
import kd.scm.mal.business.shopcenter.MalPurschemeService;
import kd.scm.mal.business.shopcenter.MalReceiptReturnService;
import kd.scm.mal.business.shopcenter.MalReceiptService;
import kd.scm.mal.business.shopcenter.MalReturnReqService;
import kd.scm.mal.business.shopcenter.MalReturnService;
import kd.scm.mal.business.shopcenter.MalStartCheckService;
import kd.scm.mal.business.shopcenter.MalStartInvoiceService;
import kd.scm.mal.formplugin.util.MalProductDetailUtil;

public class MalNewShopCenterPlugin extends AbstractFormPlugin implements TabSelectListener {


    private static final Log log = LogFactory.getLog(MalNewShopCenterPlugin.class);

    public static final String LINK_QUERY_PK_IDS = "LINK_QUERY_PK_IDS";

    private static final String BILL = "1";

    private static final String DYNAMICFORM = "2";

    private static final String REPORT = "3";

    private static final String CACHE_LINK_QUERY_PK_IDS = "CACHE_LINK_QUERY_PK_IDS";
    private static final String CACHE_MENUID = "menuid";

    /**
     * Services keyed by entity number, shared by every instance of this plugin.
     */
    private static Map<String, INewShopCenterService> serviceMap = new HashMap<>(8);

    /**
     * 进入购物车
     */
    public static final String ENTERCART = "entercart";
    /**
     * 进入订购单
     */
    public static final String ENTERORDER = "enterorder";
    /**
     * 收货确认
     */
    public static final String TAKE = "take";
    /**
     * 入库
     */
    public static final String INSTOCK = "instock";
    /**
     * 退货申请
     */
    public static final String RETURNREQ = "returnreq";
    /**
     * 退货确认
     */
    public static final String RECEIPTRETURN = "receiptreturn";
    /**
     * 退货入库
     */
    public static final String INSTOCKRETURN = "instockreturn";
    /**
     * 开票管理
     */
    public static final String INVOICEREQUEST = "invoicerequest";
    /**
     * 发起对账
     */
    public static final String CHECK = "check";
    /**
     * 发票查询
     */
    public static final String INVOICE = "invoice";
    /**
     * 对账数据导入
     */
    public static final String CHECKDATAIMPORT = "checkdataimport";
    /**
     * 收货地址
     */
    public static final String ADDRESS = "address";
    public static final String HEADFLEX = "headflex_";
    public static final String VECTOR = "vector_";

    static {
        serviceMap.put("mal_order", new MalMyOrderService());
        serviceMap.put("pur_receipt", new MalReceiptService());
        serviceMap.put("pur_instock", new MalInstockService());
        serviceMap.put("mal_returnreq", new MalReturnReqService());
        serviceMap.put("pur_receipt_return", new MalReceiptReturnService());
        serviceMap.put("pur_return", new MalReturnService());
        serviceMap.put("mal_oftenbuybill", new MalOftenBuyBillService());
        serviceMap.put("mal_purscheme", new MalPurschemeService());
        serviceMap.put("mal_address", new MalAddressService());
        serviceMap.put("pur_invoicerequest", new MalStartInvoiceService());
        serviceMap.put("pur_thirddata", new MalMyCheckDataService());
        serviceMap.put("pur_thirddatafilter", new MalStartCheckService());
        serviceMap.put("pur_invoice", new MalMyInvoiceService());
        serviceMap.put("mal_order_comment", new MalMyOrderCommentService());
        serviceMap.put("pmm_packageselection", new MalPackageSelectionService());
    }

    /**
     * Entity numbers of the invoice and check menus, used to split the menu panel into two
     * disjoint sets.
     */
    private static final Set<String> checkSet = new HashSet<>(8);

    static {
        checkSet.add("pur_invoicerequest");
        checkSet.add("pur_thirddata");
        checkSet.add("pur_thirddatafilter");
        checkSet.add("pur_invoice");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formId = (String) getView().getFormShowParameter().getCustomParam("showFormId");
        List<Object> linkQueryPkIds = (List<Object>) getView().getFormShowParameter()
                .getCustomParam(LINK_QUERY_PK_IDS);
        // The linked ids are kept as a JSON string in the page cache so showContent can apply them
        // once, to the first BILL list it opens.
        if (!ObjectUtils.isEmpty(linkQueryPkIds)) {
            this.getPageCache().put(CACHE_LINK_QUERY_PK_IDS, JSON.toJSONString(linkQueryPkIds));
        }
        // A form id already in the page cache wins over the showFormId custom parameter. When
        // neither is set, the page falls back to mal_order.
        if (null != getPageCache().get("showFormId")) {
            formId = getPageCache().get("showFormId");
        }
        if (formId == null) {
            formId = "mal_order";
        }
        // createDynamic must run before "tabkey" is read below, because it is what stores the tab
        // to activate.
        createMenus(formId);
        getPageCache().put("showFormId", formId);
        this.createDynamic(formId);
        Tab tab = this.getView().getControl("tabap");
        String tabkey = getPageCache().get("tabkey");
        tab.activeTab(tabkey);
        doAttationOn(formId);
        getView().setVisible(Boolean.FALSE, "compare_flex");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void tabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        String formId = getPageCache().get("showFormId");
        if (StringUtils.isBlank(formId)) {
            return;
        }
        INewShopCenterService service = getService(formId, getPageCache().get("menuid"));
        // These two tab keys always use their own service, whatever form is currently shown.
        if ("pmm_packageselection_org".equals(tabKey)) {
            service = new MalPackageSelectionService();
        }
        if ("mal_purscheme".equals(tabKey)) {
            service = new MalPurschemeService();
        }
        showContent(service, tabKey);
    }

    /**
     * 加载业务form
     */
    protected void showContent(INewShopCenterService service, String tabKey) {
        //得到业务参数
        Map<String, Object> paramMap = service.getBillParams(tabKey);
        // The service parameters are fetched before the permission check, so getBillParams runs
        // even when nothing will be shown.
        String formId = service.getFormId();
        boolean permission = service.checkPermission();
        if (!permission) {
            return;
        }
        formId = null == service.getFormId() ? formId : service.getFormId();
        if (StringUtils.isNotEmpty(formId)) {
            // Only type codes "1" (list), "2" (dynamic form) and "3" (report) open anything. Any
            // other value leaves fsp null and nothing is shown.
            String formType = service.getFormType();
            FormShowParameter fsp = null;
            if (BILL.equals(formType)) {
                fsp = new ListShowParameter();
                String cacheLinkQueryPkIds = this.getPageCache().get(CACHE_LINK_QUERY_PK_IDS);
                if (StringUtils.isNotEmpty(cacheLinkQueryPkIds)) {
                    JSONArray linkQueryPkIdsJa = JSON.parseArray(cacheLinkQueryPkIds);
                    if (!ObjectUtils.isEmpty(linkQueryPkIdsJa)) {
                        for (Object linkQueryPkId : linkQueryPkIdsJa) {
                            ((ListShowParameter) fsp).addLinkQueryPkId(Long.valueOf(String.valueOf(linkQueryPkId)));
                        }
                        // Removing the key here, before the page's custom parameters are copied
                        // into the child form below, keeps the pk ids from reaching it a second
                        // time. Together with the cache removal, only the first list opened after
                        // load is filtered by the linked ids.
                        this.getView().getFormShowParameter().getCustomParams().remove(LINK_QUERY_PK_IDS);
                    }
                    this.getPageCache().remove(CACHE_LINK_QUERY_PK_IDS);
                }
                ((ListShowParameter) fsp).setBillFormId(formId);

                // 发票登记子页签设置entity单据体的key
                if ("pur_invoice".equals(formId)) {
                    ((ListShowParameter) fsp).setSelectedEntity("entryentity1");
                }
                if (null != paramMap.get("qf")) {
                    QFilter qFilter = (QFilter) paramMap.get("qf");
                    ((ListShowParameter) fsp).getListFilterParameter().getQFilters().add(qFilter);

                }
            } else if (DYNAMICFORM.equals(formType)) {
                fsp = new FormShowParameter();
                fsp.setFormId(formId);
            } else if (REPORT.equals(formType)) {
                fsp = new ReportShowParameter();
                fsp.setFormId(formId);
            }
            if (fsp != null) {
                fsp.getOpenStyle().setShowType(ShowType.InContainer);
                fsp.getOpenStyle().setTargetKey("content");
                fsp.setCloseCallBack(new CloseCallBack(this, "content"));
                // The page's own custom parameters go in first, then the service parameters, so a
                // key in paramMap overrides one of the same name.
                fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
                if (null != paramMap) {
                    fsp.getCustomParams().putAll(paramMap);
                }
                fsp.setAppId("mal");
                fsp.setHasRight(true);
                this.getView().showForm(fsp);
            }
        }
    }

    private INewShopCenterService getService(String formId, String menuid) {
        INewShopCenterService service = null;
        Object o;
        // Mapped form ids share one static service instance across all pages. Unmapped ids get a
        // new MalDefaultService bound to the form id and menu id.
        if (serviceMap.get(formId) == null) {
            o = new MalDefaultService(formId, menuid);
        } else {
            o = serviceMap.get(formId);
        }
        return (INewShopCenterService) o;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if (key != null && key.contains("tabap")) {
            TabPage tabPage = new TabPage();
            tabPage.setKey(e.getKey());
            tabPage.setView(this.getView());
            e.setControl(tabPage);
        }
        // Labels added at runtime are created here on demand. Only keys listed in "labelids" get a
        // click listener, so class headers never raise click.
        String labelStr = getPageCache().get("labelids");
        if (null != labelStr) {
            List<String> objects = (List<String>) SerializationUtils.fromJsonString(labelStr,
                    List.class);
            for (String labelKey : objects) {
                if (labelKey.equals(e.getKey())) {
                    Label label = new Label();
                    label.addClickListener(this);
                    label.setKey(labelKey);
                    label.setView(this.getView());
                    e.setControl(label);
                }
            }
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addTabSelectListener(this, "tabap");
        this.addClickListeners("menuflex");
        Container purSchemeFlexAp = getView().getControl("menuflex");
        purSchemeFlexAp.addClickListener(this);
    }

    protected void addTabSelectListener(TabSelectListener form, String... tabName) {
        int len = tabName.length;
        for (int i = 0; i < len; ++i) {
            // Names that resolve to no Tab control are skipped.
            Tab tab = this.getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }
    }

    /**
     * 生成动态TAB
     */
    private void createDynamic(String formId) {
        Tab tab = this.getView().getControl("tabap");
        // Tabs from the previous build are removed by the keys saved under "removetabkey", so
        // rebuilding never duplicates pages.
        if (null != getPageCache().get("removetabkey")) {
            String removetabkey = getPageCache().get("removetabkey");
            List<String> tabkeyList = (List<String>) SerializationUtils.fromJsonString(removetabkey, List.class);
            tab.deleteControls(tabkeyList.toArray(new String[0]));
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object tabNumber = customParams.get("showTab");
        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> datas =  getDatas(formId);
        List<String> tabKey = new ArrayList<>(1024);
        String cacheTabPageId = "";
        if(datas != null){
            for (int i = 0; i < datas.size(); i++) {
                String id = datas.get(i).get("id").toString();
                String name = datas.get(i).get("name").toString();
                String type = datas.get(i).get("type").toString();
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(id);
                tabPageAp.setName(new LocaleString(name));
                // The showTab parameter applies only while no tabkey is cached. The tab whose id
                // matches it is marked selected and every other tab is cleared, overriding the
                // service's own type flags.
                if (null != tabNumber && StringUtils.isEmpty(getPageCache().get("tabkey"))) {
                    type = "0";
                    if(id.equals(tabNumber)){
                        type = "1";
                    }
                }
                // If several entries carry type "1", the last one wins. If none does, the
                // previously cached tabkey stays in effect.
                if(StringUtils.equals(type, "1")){
                    cacheTabPageId = id;
                }
                tabKey.add(id);
                Map<String, Object> tabPageMap = tabPageAp.createControl();
                tabPageMap.put(id, tabPageAp);
                items.add(tabPageMap);
            }

            if(StringUtils.isNotEmpty(cacheTabPageId)){
                getPageCache().put("tabkey", cacheTabPageId);
            }

            // showTab is dropped after the first build, so later rebuilds follow the type flags
            // from the service again.
            if(null != tabNumber){
                getView().getFormShowParameter().getCustomParams().remove("showTab");
            }

            // These keys are only replaced when getDatas returns a list. On null, the old tabs are
            // deleted and no new ones are added.
            getPageCache().put("removetabkey", SerializationUtils.toJsonString(tabKey));
        }

        tab.addControls(items);
    }

    private List<Map<String, Object>> getDatas(String formId ){
        if (formId == null) {
            formId = "mal_order";
        }
        INewShopCenterService service = getService(formId, getPageCache().get(CACHE_MENUID));
        return service.getTabData();
    }

    /**
     * 菜单Button
     */
    private void createMenus(String formId) {
        Container purSchemeFlexAp = getView().getControl("menuflex");
        List<Map<String, Object>> list = new ArrayList<>();
        // Every control added by the previous call is deleted first, using the ids saved under
        // "Alllabelids" at the end of this method.
        String Alllabelids = getPageCache().get("Alllabelids");
        if(null != Alllabelids){
            List<String> ids = (List<String>) SerializationUtils.fromJsonString(Alllabelids, List.class);
            purSchemeFlexAp.deleteControls(ids.toArray(new String[0]));
        }
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        // 如果是发票管理下的页面，展示发票管理下的单据；如果不是，则不展示发票管理下的单据
        if (checkSet.contains(formId)) {
            qFilter.and(new QFilter("entity.number", "in", checkSet));
        } else {
            qFilter.and(new QFilter("entity.number", "not in", checkSet));
        }
        DynamicObjectCollection mal_menuclass = QueryServiceHelper.query("mal_menu",
                "menuseq,name,id,class.enable,class.name,class.id,entity.number,entity.bizappid,class.vector",
                qFilter.toArray(),
                "class.mseq,menuseq");
        Map<String, List<DynamicObject>> malMenus = new HashMap<>(1024);
        List<String> menusList = new ArrayList<>(1024);
        for (DynamicObject info : mal_menuclass) {
            String classes = info.getString("class.name");
            String classEnable = info.getString("class.enable");
            // Menus of a disabled class are skipped, so the class gets no header.
            if("0".equals(classEnable)){
                continue;
            }
            List<DynamicObject> menus = new ArrayList<>(1024);
            // Menus are grouped by class name, so two classes with the same name appear under the
            // header of the first one.
            if (null != malMenus.get(classes)) {
                menus = malMenus.get(classes);
            }
            menus.add(info);
            malMenus.put(classes, menus);
            if (!menusList.contains(classes)) {
                menusList.add(classes);
            }
        }
        List<String> labelApIds = new ArrayList<>(1024);
        List<String> allLabelApIds = new ArrayList<>(1024);
        String menuId = getPageCache().get(CACHE_MENUID);
        for (String type : menusList) {
            List<DynamicObject> menus = malMenus.get(type);
            if(null == menus || menus.size() <= 0){
                continue;
            }
            createHeadLabel(list, menus.get(0));
            allLabelApIds.add("headflex_" + menus.get(0).getString("class.id"));
            for (DynamicObject info : menus) {
                createLabel(list, info, menuId);
                // Menu ids are recorded even when createLabel skips a menu for lack of permission.
                labelApIds.add(info.getString("id"));
                allLabelApIds.add(info.getString("id"));
            }
        }
        // "labelids" holds only menu labels, which onGetControl wires for clicks. "Alllabelids"
        // also holds the headers, so they are removed on rebuild.
        getPageCache().put("labelids", SerializationUtils.toJsonString(labelApIds));
        getPageCache().put("Alllabelids", SerializationUtils.toJsonString(allLabelApIds));
        purSchemeFlexAp.addControls(list);
    }

    private void createHeadLabel(List<Map<String, Object>> list, DynamicObject info){
        FlexPanelAp res = new FlexPanelAp();
        res.setId(HEADFLEX + info.getString("class.id"));
        res.setKey(HEADFLEX + info.getString("class.id"));
        res.setGrow(0);
        res.setShrink(0);
        res.setWrap(false);
        res.setAlignItems("center");
        res.setIndex(1);
        res.setJustifyContent("center");
        res.setName(new LocaleString(info.getString("class.name")));
        // This is the same 136px width as the menu labels, so headers and items line up in one
        // column.
        res.setWidth(new LocaleString("136px"));
        res.setClickable(false);
        Margin margin = new Margin();
        margin.setTop("16px");
        Style style = new Style();
        style.setMargin(margin);
        res.setStyle(style);

        createHeadIconAndLable(res, info);
        list.add(res.createControl());

    }

    private void createHeadIconAndLable(FlexPanelAp res, DynamicObject info){
        VectorAp vectorAp = new VectorAp();
        vectorAp.setParentId(res.getId());
        vectorAp.setKey(VECTOR + info.getString("class.id"));
        vectorAp.setId(VECTOR + info.getString("class.id"));
        vectorAp.setFontSize(16);
        vectorAp.setClickable(false);
        vectorAp.setForeColor("themeColor");
        vectorAp.setNeedHoverClass(false);
        vectorAp.setfontClass(info.getString("class.vector"));

        Margin vectorMargin = new Margin();
        vectorMargin.setLeft("-22px");
        Style vectorStyle = new Style();
        vectorStyle.setMargin(vectorMargin);
        vectorAp.setStyle(vectorStyle);

        res.getItems().add(vectorAp);

        LabelAp labelAp = new LabelAp();
        labelAp.setParentId(res.getId());
        labelAp.setId(info.getString("class.id"));
        labelAp.setName(new LocaleString(info.getString("class.name")));
        labelAp.setKey(info.getString("class.id"));
        labelAp.setFontSize(15);
        labelAp.setFontWeight("bolder");
        labelAp.setForeColor("#333333");
        labelAp.setLineHeight("31px");

        Margin labelMargin = new Margin();
        labelMargin.setLeft("6px");
        Style labelStyle = new Style();
        labelStyle.setMargin(labelMargin);
        labelAp.setStyle(labelStyle);
        labelAp.setTextAlign("center");
        res.getItems().add(labelAp);
    }

    private void createLabel(List<Map<String, Object>> list, DynamicObject info, String menuid) {
        String name = info.getString("name");
        String entityNumber = info.getString("entity.number");
        // A menu without permission gets no label at all.
        INewShopCenterService service = getService(entityNumber, menuid);
        boolean permission = service.checkPermission();
        if (!permission) {
            return;
        }

        String id = info.getString("id");
        Style style = new Style();
        String color = "#333333";
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setClickable(true);
        labelAp.setName(new LocaleString(name));
        labelAp.setKey(id);
        labelAp.setFontSize(14);
        labelAp.setForeColor(color);
        labelAp.setWidth(new LocaleString("136px"));
        labelAp.setLineHeight("31px");
        labelAp.setStyle(style);
        labelAp.setTextAlign("center");
        list.add(labelAp.createControl());
    }

    /**
     * 默认选中某个menu
     */
    private void doAttationOn(String formId) {
        // queryOne returns one menu for the form id. When no menu matches, nothing is highlighted.
        QFilter qFilter = new QFilter("entity.number", "=", formId);
        DynamicObject menu = QueryServiceHelper.queryOne("mal_menu", "id", qFilter.toArray());
        if (null != menu) {
            UpdateLabelColor(menu.getString("id"));
        }
    }

    /**
     * 买流程按钮显示
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        String formId = null;
        switch (operateKey) {
            case ENTERCART:
                MalProductDetailUtil.showCat(this.getView());
                break;
            case ENTERORDER:
                formId = "mal_order";
                break;
            case TAKE:
                formId = "pur_receipt";
                break;
            case INSTOCK:
                formId = "pur_instock";
                break;
            case RETURNREQ:
                formId = "mal_returnreq";
                break;
            case RECEIPTRETURN:
                formId = "pur_receipt_return";
                break;
            case INSTOCKRETURN:
                formId = "pur_return";
                break;
            case INVOICEREQUEST:
                formId = "pur_invoicerequest";
                break;
            case CHECK:
                formId = "pur_thirddatafilter";
                break;
            case INVOICE:
                formId = "pur_invoice";
                break;
            case CHECKDATAIMPORT:
                formId = "pur_thirddata";
                break;
            case ADDRESS:
                formId = "mal_address";
                break;
            default:
                break;
        }

        // ENTERCART opens the cart and leaves formId null, so it ends here, as do unknown
        // operation keys.
        if (formId == null) {
            return;
        }

        INewShopCenterService service = getService(formId, getPageCache().get(CACHE_MENUID));
        boolean permission = service.checkPermission();
        if (!permission) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无当前菜单权限。", "MalNewShopCenterPlugin_0", "scm-mal-formplugin",
                            new Object[0]));
            return;
        }
        QFilter qFilter = new QFilter("entity.number", "=", formId);
        DynamicObject menu = QueryServiceHelper.queryOne("mal_menu", "id", qFilter.toArray());
        if (null != menu) {
            // createMenus deletes and recreates the labels, so the highlight has to be applied
            // after it. The cached menu id is left unchanged here.
            createMenus(formId);
            UpdateLabelColor(menu.getString("id"));
            createDynamic(formId);
            getPageCache().put("showFormId", formId);
            Tab tab = this.getView().getControl("tabap");
            String tabkey = getPageCache().get("tabkey");
            tab.activeTab(tabkey);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Label) {
            Label label = (Label) source;
            // The highlight moves to the clicked label before the permission check, so it moves
            // even when access is refused.
            UpdateLabelColor(label.getKey());

            String formId = null;
            // Menu label keys are menu ids, so each key must parse as a long.
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(Long.parseLong(label.getKey())));
            DynamicObject menu = QueryServiceHelper.queryOne("mal_menu", "entity.number", qFilter.toArray());
            formId = menu.getString("entity.number");

            INewShopCenterService service = getService(formId, label.getKey());
            boolean permission = service.checkPermission();
            if (!permission) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无当前菜单权限。", "MalNewShopCenterPlugin_0", "scm-mal-formplugin",
                                new Object[0]));
                return;
            }
            // The menu id is cached only after permission passes. It is then used for the
            // MalDefaultService of later lookups.
            getPageCache().put(CACHE_MENUID, label.getKey());
            createDynamic(formId);
            getPageCache().put("showFormId", formId);
            Tab tab = this.getView().getControl("tabap");
            String tabkey = getPageCache().get("tabkey");
            tab.activeTab(tabkey);
        }
    }

    /**
     * "label" in the page cache holds the highlighted label. The new one gets the theme colour and
     * the previous one is reset to #666666.
     */
    public void UpdateLabelColor(String labelname) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("fc", "themeColor");
        getView().updateControlMetadata(labelname, map);

        if (null != getView().getPageCache().get("label")) {
            String srcLabel = getView().getPageCache().get("label");
            // Selecting the label that is already highlighted leaves it highlighted and changes
            // nothing else.
            if (srcLabel.equals(labelname)) {
                return;
            }

            Map<String, Object> srcmap = new HashMap<String, Object>();
            srcmap.put("fc", "#666666");

            getView().updateControlMetadata(srcLabel, srcmap);

        }
        getView().getPageCache().put("label", labelname);
    }

}
