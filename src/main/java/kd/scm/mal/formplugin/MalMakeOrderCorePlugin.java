/*
 * Drives the order-placing form of the mall. It builds a new order from the products and amount
 * passed in the form's custom parameters, and fills in defaults for currency, delivery address,
 * requester and the chain of organisations. It keeps row amounts and header totals in step as
 * quantities change or rows are deleted. Field changes cascade through IMalOrgService: the
 * requester sets the demand org, that sets the purchase org, which sets the receiving and
 * settlement orgs, and settlement sets the invoice org. Each org picker is filtered by the field
 * before it in that chain. Attachment metadata waits as a JSON array in the page cache under
 * tempuploadurl until createAttachment saves it against a bill id.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.AttachmentMarkEvent;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.ecapi.entity.PriceInfo;
import kd.scm.common.enums.OrgTypeEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MalFeeHandleHelper;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.mal.common.org.IMalOrgService;
import kd.scm.mal.common.org.MalOrgServiceFactory;
import kd.scm.mal.formplugin.jdcenter.JdPriceCenter;
import kd.scm.mal.common.util.MalProductUtil;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * Description: 下单核心页面
 *
 */
public class MalMakeOrderCorePlugin extends AbstractFormPlugin implements UploadListener, RowClickEventListener,
        HyperLinkClickListener, BeforeF7SelectListener, AttachmentMarkListener {

    private static Log log = LogFactory.getLog(MalMakeOrderCorePlugin.class);
    /**
     * Key of the product entry grid. Most of the class writes the same key out as the literal
     * "entryentity".
     */
    protected static final String PRODLIST_ETNRY = "entryentity";
    protected static final String ADD_RECEIPT = "addreceipt";
    protected static final String MODIFY_RECEIPT = "modifyreceipt";
    protected static final String TOTALAMOUNT = "totalamount"; // 商品总金额
    protected static final String FREIGHT = "freight";
    protected static final String TOTAL_PAYAMOUNT = "totalpayamount";
    protected static final String TOTAL_REALPAY = "sumamount"; // 合计实付款
    protected static final String MAKE_ORDER = "makeorder"; // 提交订单
    protected static final String DELETEENTRY = "deleteentry"; // 删除分录
    protected static final String PRODPANEL = "prodinfopanel"; // 右侧商品信息
    /**
     * Value that initDefualtBizflow writes into the bizflow field of every new order.
     */
    protected static final String BIZFLOW_PARAM = "2";
    protected static final String PRODMATMAPPING_PARAM = "0";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Hooks the plugin into the grid's row and hyperlink clicks, the submit button, clicks on the
     * product panel, the organisation and material pickers, and attachment upload and marking.
     * Without this registration none of the callbacks below would fire.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getView().getControl(PRODLIST_ETNRY);
        grid.addRowClickListener(this);
        Button makeOrderBtn = this.getView().getControl(MAKE_ORDER);
        makeOrderBtn.addClickListener(this);
        grid.addHyperClickListener(this);

        // 申请组织 deporg
        BasedataEdit depEdit = this.getView().getControl("deporg");
        depEdit.addBeforeF7SelectListener(this);

        // 采购组织 org
        BasedataEdit orgEdit = this.getView().getControl("org");
        orgEdit.addBeforeF7SelectListener(this);

        // 收货组织 rcvorg
        BasedataEdit rcvEdit = this.getView().getControl("rcvorg");
        rcvEdit.addBeforeF7SelectListener(this);

        // 结算组织 settleorg
        BasedataEdit settleEdit = this.getView().getControl("settleorg");
        settleEdit.addBeforeF7SelectListener(this);

        // 物料 material
        BasedataEdit materialEdit = this.getView().getControl("material");
        // The material field may be missing from the form layout, so its listener is added only
        // when the control exists. The other controls here are used without a null check.
        if (materialEdit != null) {
            materialEdit.addBeforeF7SelectListener(this);
        }

        Container prodinfoContainer = (Container) this.getControl(PRODPANEL);
        prodinfoContainer.addClickListener(this);

        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl("attachmentpanel");
        attachmentPanel.addUploadListener(this);
        attachmentPanel.addMarkListener(this);
    }

    /**
     * Adds the metadata of each newly uploaded file to the cached array, so repeated uploads build
     * up one list. The array is parsed back from the cached string on every call and written back
     * as a string at the end.
     */
    @Override
    public void upload(UploadEvent evt) {
        JSONArray urls = new JSONArray();
        // A blank cache entry means nothing has been uploaded yet, so the array starts empty.
        String tempUploadUrl = this.getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            urls = JSONArray.fromObject(tempUploadUrl);
        }

        Object[] urlMsgs = evt.getUrls();

        if (urlMsgs != null && urlMsgs.length > 0) {
            for (int i = 0; i < urlMsgs.length; i++) {
                // Each URL entry arrives as a map of file properties such as uid, name and url. It
                // is copied key by key into a JSONObject so it can be stored in the JSON array.
                Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs[i];
                JSONObject map = new JSONObject();
                for (Map.Entry<String, Object> entry : urlMsg.entrySet()) {
                    map.put(entry.getKey(), entry.getValue());
                }
                urls.add(map);
            }
        }
        this.getPageCache().put("tempuploadurl", urls.toString());
    }

    /**
     * 删除临时存储的附件url信息
     *
     * @param evt
     */
    public void remove(UploadEvent evt) {
        // Nothing happens when the event carries no URLs. Otherwise the cached array is rebuilt
        // without the removed file.
        Object[] urlMsgs = evt.getUrls();
        if (urlMsgs != null && urlMsgs.length > 0) {
            JSONArray urls = new JSONArray();
            String tempUploadUrl = this.getPageCache().get("tempuploadurl");
            if (StringUtils.isNotBlank(tempUploadUrl)) {
                urls = JSONArray.fromObject(tempUploadUrl);
            }
            // Only the uid of the first URL in the event is used to match cached entries.
            Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs[0];
            Iterator<JSONObject> urlItr = urls.iterator();
            while (urlItr.hasNext()) {
                JSONObject jo = urlItr.next();
                // Entries with a blank uid are never removed.
                if (!StringUtils.isNotBlank(jo.getString("uid"))) {
                    continue;
                }
                if (!StringUtils.equals(jo.getString("uid"), String.valueOf(urlMsg.get("uid")))) {
                    continue;
                }
                // Removing through the iterator lets the scan go on safely. Every entry whose uid
                // matches is dropped, not just the first one.
                urlItr.remove();
            }
            this.getPageCache().put("tempuploadurl", urls.toString());
        }
    }

    /**
     * Rewrites the cached attachment array and sets description on the entry whose uid equals the
     * event's uid. All other entries are copied unchanged and in their original order.
     */
    public void mark(AttachmentMarkEvent evt) {
        String tempUploadUrl = this.getPageCache().get("tempuploadurl");
        JSONArray urlMsgs = JSONArray.fromObject(tempUploadUrl);
        JSONArray urls = new JSONArray();
        for (int i = 0; i < urlMsgs.size(); i++) {
            Map<String, Object> urlMsg = (Map<String, Object>) urlMsgs.get(i);
            JSONObject map = new JSONObject();
            for (Map.Entry<String, Object> entry : urlMsg.entrySet()) {
                map.put(entry.getKey(), entry.getValue());
            }
            String id = (String) map.get("uid");
            String uid = evt.getUid();
            String description = evt.getDescription();
            // The description is stored only on the entry that matches, so marking one file leaves
            // the descriptions of the others as they were.
            if (id.equals(uid)) {
                map.put("description", description);
            }
            urls.add(map);
        }
        this.getPageCache().put("tempuploadurl", urls.toString());
    }

    /**
     * Turns the cached upload array into a list of attachment maps, one per entry, with the eight
     * properties copied below. It then saves them as temporary attachments of the mal_order bill
     * with id billPkId, under the attachmentpanel key. When the cache is blank or the array is
     * empty, nothing is saved.
     */
    public void createAttachment(Long billPkId) {
        String tempUploadUrl = this.getPageCache().get("tempuploadurl");
        if (StringUtils.isNotBlank(tempUploadUrl)) {
            JSONArray urlMsgs = JSONArray.fromObject(tempUploadUrl);
            if (urlMsgs != null && urlMsgs.size() > 0) {
                // The list is sized up front to the number of cached entries, since each entry
                // gives exactly one map.
                List<Map<String, Object>> attachList = new ArrayList<>(urlMsgs.size());
                for (int i = 0; i < urlMsgs.size(); i++) {
                    Map<String, Object> attachMap = new HashMap<>();
                    JSONObject urlMsg = (JSONObject) urlMsgs.getJSONObject(i);
                    attachMap.put("lastModified", urlMsg.get("lastModified"));
                    attachMap.put("name", urlMsg.get("name"));
                    attachMap.put("size", urlMsg.get("size"));
                    attachMap.put("status", urlMsg.get("status"));
                    attachMap.put("type", urlMsg.get("type"));
                    attachMap.put("uid", urlMsg.get("uid"));
                    attachMap.put("url", urlMsg.get("url"));
                    attachMap.put("description", urlMsg.get("description"));
                    attachList.add(attachMap);
                }
                Map<String, Object> atts = new HashMap<>();
                if (attachList.size() > 0) {
                    atts.put("attachmentpanel", attachList);
                }
                // 调服务保存附件
                AttachmentServiceHelper.saveTempAttachments("mal_order", billPkId, "mal", atts);
            }
        }
    }

    /**
     * 设置币别默认值
     */
    protected void setDefualtCurrency() {
        // 获取系统参数中的默认币别
        if (StringUtils.isNotBlank(MalOrderUtil.getDefaultCurrency())) {
            // The default currency is written only when the system parameter returns a non-blank
            // value. Otherwise curr keeps whatever value the form already has.
            this.getModel().setValue("curr", MalOrderUtil.getDefaultCurrency());
        }
    }

    /**
     * Applies the optional person and receipt parameters. person goes straight into the model.
     * receipt is looked up as a mal_address id and shown through fillReceipt, which replaces the
     * default address loaded earlier in afterCreateNewData.
     */
    protected void setBizPersonAndReciept(Map<String, Object> showParameterMap) {
        Object person = showParameterMap.get("person");
        if (person != null) {
            this.getModel().setValue("person", person);
        }
        Object receipt = showParameterMap.get("receipt");
        if (receipt != null) {
            String selectFields = "id,name,phone,wholeaddress,email,address";
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_address",
                selectFields,
                new QFilter[] {new QFilter("id", "=", receipt)});
            fillReceipt(dynamicObject);
        }
    }

    /**
     * Order matters: currency, the default address, the organisations and bizflow are set first.
     * Then the entry rows and totals are built from the slectProd list and param_amount, and
     * finally the fromCart flag is set. Because the passed-in receipt is applied after
     * initReceiptInfoData, it overrides the user's default address.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setDefualtCurrency();
        // 加载默认收货信息
        initReceiptInfoData();
        // 初始化组织相关字段
        initDefualOrgUnit();

        initDefualtBizflow();

        // 获取前端传递的参数
        Map<String, Object> showParameterMap = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        if (showParameterMap != null) {
            List<Map<String, Object>> entryArray =
                    (List<Map<String, Object>>) showParameterMap.get("slectProd");
            Object amount = showParameterMap.get("param_amount");
            // 绑定分录数据 合计价金
            if (entryArray != null && amount != null) {
                BigDecimal paramAmount = CommonUtil.getBigDecimalPro(amount);
                // The isfromerpreq key marks the order as coming from an ERP requisition, whatever
                // its value. The flag is cached as "1" so that bindEntryData can lock the purchase
                // type of each row.
                if (showParameterMap.containsKey("isfromerpreq")) {
                    this.getPageCache().put("isfromerpreq", "1");
                    this.lockMaterial();
                }
                this.bindEntryData(entryArray);
                // The header totals come from the amount passed in, not from the row amounts that
                // bindEntryData just computed.
                this.bindAccountData(paramAmount);
                // 交易类型和收货地址
                setBizPersonAndReciept(showParameterMap);
            }
            // setFromCartValue runs whenever custom parameters exist, even if no product entries
            // were bound.
            setFromCartValue(showParameterMap);
        } else {
            // Without custom parameters the form keeps only its defaults, and the user sees a
            // message that the initial parameters could not be passed.
            this.getView().showMessage(
                    ResManager.loadKDString("界面初始化参数传递失败。", "MalMakeOrderCorePlugin_0", "scm-mal-formplugin", new Object[0]));
        }
    }

    /**
     * Only a String parameter counts here. "true" sets fromcart to true and any other string sets
     * it to false. A missing or non-string value leaves the field untouched.
     */
    protected void setFromCartValue(Map<String, Object> showParameterMap) {
        Object fromCart = showParameterMap.get("fromCart");
        if (fromCart instanceof String) {
            this.getModel().setValue("fromcart", "true".equals(fromCart));
        }
    }

    /**
     * 锁定物料
     */
    protected void lockMaterial() {
        // 锁定物料
        DynamicObjectCollection dyoCol =
                (DynamicObjectCollection) this.getModel().getDataEntity(true).get("entryentity");
        // Disables the material cell of each entry row that exists when this runs. Rows added
        // later are not affected.
        for (int i = 0; i < dyoCol.size(); i++) {
            this.getView().setEnable(false, i, new String[] {"material"});
        }
    }


    /**
     * 初始化默认收货地址信息
     */
    protected void initReceiptInfoData() {
        // 获取默认收货信息
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The default address is the mal_address record created by the current user whose default
        // flag is "1". When no such record is found, fillReceipt leaves the receipt fields empty.
        QFilter filter = new QFilter("creator", QCP.equals, userId)
                .and(new QFilter("default", QCP.equals, "1"));
        // 查询收货信息
        String selectFields = "id,name,phone,wholeaddress,email,address";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("mal_address", selectFields,
                new QFilter[] {filter});
        fillReceipt(dynamicObject);
    }

    /**
     * 填充收货信息
     *
     * @param dynamicObject 地址对象
     */
    public void fillReceipt(DynamicObject dynamicObject) {
        // A null address is ignored, so the previous receipt stays. receipt holds the address
        // record id and addressid holds its address value. The four labels show the name, the
        // formatted address, the phone and the email.
        if (dynamicObject != null) {
            this.getModel().setValue("receipt", dynamicObject.getString("id"));
            this.getModel().setValue("addressid", dynamicObject.getString("address"));
            ((Label) this.getControl("receiptname")).setText(dynamicObject.getString("name"));
            ((Label) this.getControl("receiptaddress"))
                    .setText(formatAddress(dynamicObject.getString("wholeaddress")));
            ((Label) this.getControl("receiptphone")).setText(dynamicObject.getString("phone"));
            ((Label) this.getControl("receiptemail")).setText(dynamicObject.getString("email"));
        }
    }

    /**
     * 格式化地址
     *
     * @param address
     * @return
     */
    protected String formatAddress(String address) {
        // Removes the underscore separators by splitting on "_" and joining the parts, so "A_B_C"
        // becomes "ABC". An address made only of whitespace gives an empty string. The address
        // must not be null, because trim is called on it first.
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(address.trim())) {
            String[] addr = address.split("_");
            for (String str : addr) {
                sb.append(str);
            }
        }
        return sb.toString();
    }

    protected void initDefualtBizflow() {
        // The constant is compared with itself, so the check always holds and bizflow is set to
        // BIZFLOW_PARAM on every new order.
        String param = BIZFLOW_PARAM;
        if (StringUtils.equals(param, BIZFLOW_PARAM)) {
            this.getModel().setValue("bizflow", BIZFLOW_PARAM);
        }
    }

    /**
     * 绑定总金额 合计价金
     *
     * @param paramAmount 前台传递的合计金额
     */
    protected void bindAccountData(BigDecimal paramAmount) {
        // 商品金额
        this.getModel().setValue(TOTALAMOUNT, paramAmount);
        // 运费
        this.getModel().setValue(FREIGHT, BigDecimal.ZERO);
        // 合计应付款
        this.getModel().setValue(TOTAL_PAYAMOUNT, paramAmount);
        // 合计实付款
        this.getModel().setValue(TOTAL_REALPAY, paramAmount);
    }

    /**
     * 初始化组织相关字段
     */
    protected void initDefualOrgUnit() {
        // The delivery date is set to the next day before beginInit. The requester and the
        // organisation defaults are written between beginInit and endInit, so they are stored as
        // initial values directly instead of driving the propertyChanged cascade below.
        String personId = RequestContext.get().getUserId();
        Date deliDate = DateUtil.getNextDay(new Date());
        // 设置交货日期为次日
        this.getModel().setValue("delidate", deliDate);
        this.getModel().beginInit();
        // 设置申请人默认值为当前用户
        this.getModel().setValue("reqperson", personId);
        IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
        // 获取默认申请组织
        Long dptOrgId = malOrgService.getDefaultDemandOrgByUser(Long.valueOf(personId));
        // A demand org of 0 means the user's main position has no department. In that case no org
        // is filled and the user is asked to contact an administrator.
        if (dptOrgId != 0) {
            this.getModel().setValue("deporg", dptOrgId);
            // 设置成本组织默认值
            this.getModel().setValue("costorg", dptOrgId);

            // 根据申请部门获取默认采购组织 并赋值
            Long purOrg = malOrgService.getDefaultPurchaseOrg(dptOrgId);
            // setOrg turns a purchase org id of 0 into null, so the field is left empty instead of
            // pointing at id 0.
            setOrg("org", purOrg);
            // 获取默认库存组织 并赋值
            Long invOrg = 0L;
            // With a delegation relationship, the inventory org is derived from the demand org.
            // Otherwise it is derived from the purchase org, and when there is no purchase org (0)
            // it becomes null.
            if (MalOrgServiceFactory.hasDelegantRalation()) {
                invOrg = malOrgService.getDefaultInvOrg(dptOrgId);
            } else {
                invOrg = purOrg != 0 ? malOrgService.getDefaultInvOrg(purOrg) : null;
            }
            // rcvorg is written directly without setOrg, so a null invOrg clears the field.
            this.getModel().setValue("rcvorg", invOrg);
            // 设置默认的结算组织
            Long settleOrg = malOrgService.getDefaultSettleOrg(purOrg, invOrg);
            setOrg("settleorg", settleOrg);
            setOrg("invoiceorg", settleOrg);
        } else {
            this.getView().showMessage(ResManager.loadKDString("当前申请人主职位部门为空，请联系管理员。", "MalMakeOrderCorePlugin_1", "scm-mal-formplugin"));
        }
        this.getModel().endInit();
    }

    /**
     * 设置默认采购组织
     * 
     * @param depOrgId
     * @param orgUnitId
     */

    @Deprecated
    protected void setDefualtPurchaseOrg(Long depOrgId, Long orgUnitId) {
        // Takes the purchase orgs linked to the demand org as candidates and lets setDefualtOrg
        // choose among them.
        List<Long> toOrgIdList = this.getPurOrgIdList(depOrgId);
        this.setDefualtOrg(toOrgIdList, depOrgId, orgUnitId, "org");
    }

    /**
     * 设置默认收货（库存）组织
     *
     * @param depOrgId 申请部门id
     * @param orgUnitId 组织主键id
     */

    @Deprecated
    protected void setDefualtInventoryOrg(Long depOrgId, Long orgUnitId) {
        // Takes the inventory orgs reachable through the demand org's purchase orgs as candidates
        // and lets setDefualtOrg choose the receiving org.
        List<Long> toOrgIdList = this.getInvOrgIdList(depOrgId);
        this.setDefualtOrg(toOrgIdList, depOrgId, orgUnitId, "rcvorg");
    }

    /**
     * 设置默认结算组织
     *
     * @param depOrgId
     * @param orgUnitId
     * @param purOrgId
     * @param invOrgId
     */

    @Deprecated
    protected void setDefualtSettleOrg(Long depOrgId, Long orgUnitId, Long purOrgId, Long invOrgId) {
        // Takes the accounting orgs linked to the purchase and inventory orgs as candidates and
        // lets setDefualtOrg choose the settlement org.
        List<Long> toOrgIdList = this.getSettleOrgIdList(purOrgId, invOrgId);
        this.setDefualtOrg(toOrgIdList, depOrgId, orgUnitId, "settleorg");
    }

    /**
     * 获取核算组织主键id的列表
     *
     * @param purOrgId
     * @param invOrgId
     * @return
     */

    @Deprecated
    protected List<Long> getSettleOrgIdList(Long purOrgId, Long invOrgId) {
        // Collects the accounting orgs linked from the purchase org first, then those linked from
        // the inventory org. A zero id skips that side, so the list can be empty, and the same id
        // may appear twice if both sides lead to it.
        List<Long> settleOrgIds = new ArrayList<>();
        if (purOrgId != 0) {
            settleOrgIds.addAll(OrgUtil.getToOrg(OrgTypeEnum.PURCHASE.getVal(),
                    OrgTypeEnum.ACCOUNTING.getVal(), purOrgId));
        }
        if (invOrgId != 0) {
            settleOrgIds.addAll(OrgUtil.getToOrg(OrgTypeEnum.INVENTORY.getVal(),
                    OrgTypeEnum.ACCOUNTING.getVal(), invOrgId));
        }
        return settleOrgIds;
    }

    /**
     * 获取采购组织主键id列表
     *
     * @param depOrgId
     * @return
     */

    @Deprecated
    protected List<Long> getPurOrgIdList(Long depOrgId) {
        // Asks OrgUtil.getToOrg for organisations of purchase type linked from depOrgId taken as
        // an administrative org.
        return OrgUtil.getToOrg(OrgTypeEnum.ADMINISTRATIVE.getVal(),
                OrgTypeEnum.PURCHASE.getVal(), depOrgId);
    }

    /**
     * 获取收货（库存）组织主键id列表
     *
     * @param dptOrgId
     * @return
     */
    @Deprecated
    protected List<Long> getInvOrgIdList(Long dptOrgId) {
        // Expands each candidate purchase org into the inventory orgs linked to it. An empty
        // candidate list, or one that starts with id 0, gives an empty result.
        List<Long> toPurOrgIds = this.getPurOrgIdList(dptOrgId);
        List<Long> invOrgIds = new ArrayList<>();
        if (toPurOrgIds != null && toPurOrgIds.size() > 0 && toPurOrgIds.get(0) != 0) {
            for (Long purOrgId : toPurOrgIds) {
                invOrgIds.addAll(OrgUtil.getFromOrgs(OrgTypeEnum.PURCHASE.getVal(),
                        purOrgId, OrgTypeEnum.INVENTORY.getVal()));
            }
        }
        return invOrgIds;
    }

    /**
     * Stores orgId in the field orgKey, with 0 meaning no org and stored as null. orgId is unboxed
     * for the comparison, so it must not be null.
     */
    private void setOrg(String orgKey, Long orgId) {
        orgId = orgId != 0 ? orgId : null;
        this.getModel().setValue(orgKey, orgId);
    }

    /**
     * 设置默认组织
     *
     * @param toOrgIdList
     * @param depOrgId
     * @param orgUnitId
     * @param orgType
     */
    @Deprecated
    protected void setDefualtOrg(List<Long> toOrgIdList, Long depOrgId, Long orgUnitId,
            String orgType) {
        // Chooses the field value in order of preference: the demand org if it is a candidate,
        // then orgUnitId, otherwise the first candidate. For example, with candidates [7, 9],
        // depOrgId 9 gives 9, while depOrgId 5 with orgUnitId 3 gives 7. An empty list, or one
        // starting with 0, clears the field.
        if (toOrgIdList != null && toOrgIdList.size() > 0 && toOrgIdList.get(0) != 0) {
            if (toOrgIdList.contains(depOrgId)) {
                this.getModel().setValue(orgType, depOrgId);
            } else if (toOrgIdList.contains(orgUnitId)) { // 没有主管部门，且主业务组织在下面组织中，则赋值主业务组织
                this.getModel().setValue(orgType, orgUnitId);
            } else {
                this.getModel().setValue(orgType, toOrgIdList.get(0));
            }
        } else {
            this.getModel().setValue(orgType, null);
        }
    }

    @Deprecated
    protected DynamicObject getOrgUnitDyoById(Long orgId) {
        // Reads an org's id together with its purchase, inventory and accounting flags from
        // bos_org.
        QFilter idFilter = new QFilter("id", QCP.equals, orgId);
        return QueryServiceHelper.queryOne("bos_org", "id,fispurchase,fisinventory,fisaccounting",
                new QFilter[] {idFilter});
    }

    /**
     * 获取员工的部门信息资料
     *
     * @param personId
     * @return
     */
    @Deprecated
    protected Map<String, Object> getDeporg(String personId) {
        // Returns at most two keys. allDpt holds the departments of all the user's positions.
        // mainDpt holds the department of the position whose ispartjob is "0". A key is left out
        // when its query finds nothing.
        Map<String, Object> result = new HashMap<>(2);
        QFilter idsFilter = new QFilter("id", QCP.equals, personId);
        QFilter partJobFilter = new QFilter("entryentity.ispartjob", QCP.equals, "0");

        DynamicObjectCollection dyoCol = QueryServiceHelper.query("bos_user", "entryentity.dpt.id",
                new QFilter[] {idsFilter});
        DynamicObject mainDyo = QueryServiceHelper.queryOne("bos_user", "entryentity.dpt.id",
                new QFilter[] {idsFilter, partJobFilter});
        if (null != dyoCol && dyoCol.size() > 0) {
            result.put("allDpt", MalProductUtil.getListByProperty(dyoCol, "entryentity.dpt.id"));
        }
        if (null != mainDyo) {
            result.put("mainDpt", mainDyo.getLong("entryentity.dpt.id"));
        }
        return result;
    }

    /**
     * 绑定分录数据
     *
     * @param entryArray 前台选中的商品信息
     */
    protected void bindEntryData(List<Map<String, Object>> entryArray) {
        // Builds all entry rows in one batch. Values are staged in a TableValueSetter by row
        // index, and the rows are created only at the end by batchCreateNewEntryRow.
        TableValueSetter vs = new TableValueSetter();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        List<Long> prodIdList = new ArrayList<>(entryArray.size());
        List<String> skuList = new ArrayList<>(entryArray.size());
        for (int i = 0; i < entryArray.size(); i++) {
            Map<String, Object> dyoMap = entryArray.get(i);
            // cart_goods holds the product id as a string. It is parsed to a Long for the queries
            // and kept as a string for the SKU-based price lookup. A non-numeric value makes
            // Long.valueOf throw.
            String key = (String) dyoMap.get("cart_goods");
            Long prodId = Long.valueOf(key);
            prodIdList.add(prodId);
            skuList.add(key);
        }
        String prodIdStr = prodIdList.toString();
        // Caches the ids as a comma-separated list without brackets, so [101, 102] is stored as
        // "101, 102".
        this.getPageCache().put("prodId", prodIdStr.substring(1, prodIdStr.length() - 1));
        // The result holds three lookups under the keys prodMat, prodCat and catMat: product to
        // material, product to category, and category to material.
        Map<String, Map<Long, Long>> resultMap = this.getProdMatMappingMap(prodIdList);
        // 获取商品和物料的映射关系
        Map<Long, Long> prodMatIdMap = resultMap.get("prodMat");
        // 获取商品关联的分类和物料的映射关系
        Map<Long, Long> prodCatIdMap = resultMap.get("prodCat");
        Map<Long, Long> catMatIdMap = resultMap.get("catMat");
        // 商城商品的主键id和含税 单价的mapping

        Map<Long, BigDecimal> taxPriceMap = new HashMap<>();
        // 1.根据商品主键id获取商品的含税单价
        Map<String, PriceInfo> priceMap = new HashMap<>();
        // 判断是自营还是三方，然后获取商品的含税单价
        if (null != entryArray.get(0)){
            // The price source is taken from the first selected product only, so the whole list is
            // priced the same way. Self-run products read shopprice from pbd_goods by id. The
            // other listed source is priced through JdPriceCenter, keyed by the SKU strings.
            if (entryArray.get(0).get("cart_goodsource").equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                QFilter filter = new QFilter("id", QCP.in, prodIdList);
                DynamicObjectCollection dynamicObjectCol =
                        QueryServiceHelper.query("pbd_goods", "id,shopprice", new QFilter[] {filter});
                if (null != dynamicObjectCol && dynamicObjectCol.size() > 0) {
                    for (int i = 0; i < dynamicObjectCol.size(); i++) {
                        Long pkId = dynamicObjectCol.get(i).getLong("id");
                        BigDecimal shopPrice = dynamicObjectCol.get(i).getBigDecimal("shopprice");
                        taxPriceMap.put(pkId, shopPrice);
                    }
                }
            }  else if (entryArray.get(0).get("cart_goodsource").equals(ProductSourceEnum.PRODUCTSOURCE_JD.getVal())) {
                // 查询价格
                JdPriceCenter price = new JdPriceCenter();
                priceMap = price.getPrice(null, RequestContext.get().getTenantId(), skuList);
            }
        }

        // 来源erp下采购的单据
        String isFromErpReq = this.getPageCache().get("isfromerpreq");
        // Each passed-in product becomes exactly one row, at the same index i in the setter.
        for (int i = 0; i < entryArray.size(); i++) {
            Map<String, Object> entryMap = entryArray.get(i);
            Long prodId = Long.valueOf((String) entryMap.get("cart_goods"));
            // cart_goods
            vs.set("goods", prodId, i);
            // cart_pic
            vs.set("goodsimg", entryMap.get("cart_pic"), i);
            // cart_number
            vs.set("goodsnum", entryMap.get("cart_number"), i);
            // cart_name
            vs.set("goodsname", entryMap.get("cart_name"), i);

            // 以前端传参的采购类型为准
            Object cartPurtype = entryMap.get("cart_purtype");
            // The purchase type passed in takes priority. When the order comes from an ERP
            // requisition, the purchase type cell is also disabled so it cannot be changed.
            if (cartPurtype != null) {
                vs.set("purtype", cartPurtype, i);
                // 锁定采购类型
                if (StringUtils.equals("1", isFromErpReq)) {
                    this.getView().setEnable(false, i, new String[] {"purtype"});
                }
            }

            // 以前台传参为准
            Object cartErpmat = entryMap.get("cart_erpmat");
            // Material is chosen in this order: the material passed in, which is then locked; the
            // material mapped to the product; the material mapped to the product's category. If
            // none is found the cell stays empty, and fitNullValue reports it at submit.
            if (cartErpmat != null) {
                vs.set("material", cartErpmat, i);
                // 锁定物料
                this.getView().setEnable(false, i, new String[] {"material"});
            } else {
                // 设置商品映射关系赋值
                Long prodMatId = prodMatIdMap.get(prodId);
                if (prodMatId != null) {
                    vs.set("material", prodMatId, i);
                } else {
                    // 查询分类映射
                    Long prodCatId = catMatIdMap.get(prodCatIdMap.get(prodId));
                    if (prodCatId != null) {
                        vs.set("material", prodCatId, i);
                    }
                }
            }
            // 商品规格
            vs.set("goodsmodel", entryMap.get("cart_desc"), i);
            // cart_supplier
            vs.set("supplier", entryMap.get("cart_supplier"), i);
            // 数量
            BigDecimal qty = CommonUtil.getBigDecimalPro(entryMap.get("cart_qty"));
            // Self-run rows use the shopprice loaded above and also store the stock quantity. For
            // example, a price of 12.50 and a quantity of 4 give a goodamount of 50.00.
            if (entryMap.get("cart_goodsource").equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())) {
                // 保存库存
                vs.set("stockqty", CommonUtil.getBigDecimalPro(entryMap.get("cart_stock_qty")), i);
                // 保存单价
                BigDecimal price = taxPriceMap.get(prodId);
                vs.set("goodprice", price, i);
                // 计算商品总金额 = 数量*含税单价
                vs.set("goodamount", price.multiply(qty), i);
            } else {
                // Other rows take showprice from the price map by SKU string. A product with no
                // price entry gets a price of zero, so its amount is zero too.
                BigDecimal price =
                        (priceMap.get(prodId.toString()) != null ? CommonUtil.getBigDecimalPro(priceMap.get(prodId.toString()).getShowprice()) : BigDecimal.ZERO);
                // 商品单价
                vs.set("goodprice", price, i);
                // 计算商品总金额 = 数量*含税单价
                vs.set("goodamount", price.multiply(qty), i);
            }


            // cart_qty
            vs.set("qty", qty, i);
            // 单位，需要根据物料上的单位变化
            vs.set("unit", entryMap.get("cart_unit"), i);
            // ERP来源单据 源单ID分录ID
            if (entryMap.containsKey("cart_billid") && entryMap.containsKey("cart_entryid")) {
                // The ERP source bill id and entry id are stored only when both keys are present.
                vs.set("erpsourceid", entryMap.get("cart_billid"), i);
                vs.set("erpsourceentryid", entryMap.get("cart_entryid"), i);
            }
        }
        // Creates every staged row at once, after all the row values have been collected.
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * 监听字段变动事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Dispatches on the name of the changed field, and each branch reads only the first change
        // in the set. A setValue made here outside beginInit comes back through this same handler
        // for the field it writes. That is how a requester change ripples on through the demand,
        // purchase, receiving, settlement and invoice orgs.
        IDataModel model = this.getModel();
        String fieldKey = e.getProperty().getName();
        ChangeData[] changedData = e.getChangeSet();
        // 根据购买量变化，进行合计价金变化
        qtyPropertyChange(fieldKey, changedData, model);
        // 申请人自动带出申请部门
        if (StringUtils.equals("reqperson", fieldKey)) {
            DynamicObject reqPersonDyo = (DynamicObject) changedData[0].getNewValue();
            // Clearing the requester leaves the organisation fields as they are.
            if (StringUtils.isBlank(reqPersonDyo)) {
                return;
            }
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            // A demand org of 0 means the new requester has no usable department. All organisation
            // fields are then cleared through clearOrg and a message is shown.
            Long dptOrgId = malOrgService.getDefaultDemandOrgByUser(reqPersonDyo.getLong("id"));
            if (dptOrgId != 0) {
                // 如果申请人修改了，就加载申请人下的部门列表
                // 改成委托模式 获取申请组织列表
                List<Long> dptList = malOrgService.getDemandOrgList(reqPersonDyo.getLong("id"));
                DynamicObject currDpt = (DynamicObject) this.getModel().getValue("deporg");
                // 委托模式下，过滤申请部门
                if (MalOrgServiceFactory.hasDelegantRalation()) {
                    // When no demand org is set yet, the delegation branch neither writes a value
                    // nor adds a filter.
                    if (null != currDpt) {
                        Long curDptPk = currDpt.getLong("id");
                        if (!dptList.contains(curDptPk)) {
                            this.getModel().setValue("deporg", dptOrgId);
                            this.getModel().setValue("costorg", dptOrgId);
                        }
                        // 加载当前员工申请人下的部门信息
                        QFilter filter = new QFilter("id", QCP.in, dptList);
                        BasedataEdit depEdit = this.getView().getControl("deporg");
                        // 增加过滤保证只能选择申请人下可用的部门
                        depEdit.setQFilter(filter);
                    }
                } else {
                    this.getModel().setValue("deporg", dptOrgId);
                    this.getModel().setValue("costorg", dptOrgId);
                }
            } else {
                this.clearOrg();
                this.getView().showMessage(
                        ResManager.loadKDString("当前申请人所属部门异常，请联系管理员。", "MalMakeOrderCorePlugin_2", "scm-mal-formplugin", new Object[0]));
            }
        }

        // 根据申请部门，自动带出采购组织和成本组织
        if (StringUtils.equals("deporg", fieldKey)) {
            DynamicObject newDptDyo = (DynamicObject) changedData[0].getNewValue();
            if (null != newDptDyo) {
                IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
                Long newDptId = newDptDyo.getLong("id");
                List<Long> purOrgList = malOrgService.getPurchaseOrgList(newDptId);
                DynamicObject purOrg = (DynamicObject) this.getModel().getValue("org");
                Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
                // The purchase org is replaced only when the current one, counted as 0 when empty,
                // is not allowed for the new department. The department's default purchase org
                // comes first; when it is missing or 0, getSelectDefault picks one from the
                // allowed list.
                if (!purOrgList.contains(purOrgId)) {
                    Long orgId = null;
                    // 设置采购组织：优先取部门的默认采购组织，否则从可采购组织中选取
                    Long defaultOrgId = malOrgService.getDefaultPurchaseOrg(newDptId);
                    if (null != defaultOrgId && defaultOrgId != 0) {
                        orgId = defaultOrgId;
                    } else {
                        orgId = malOrgService.getSelectDefault(purOrgList, newDptId);
                    }
                    setOrg("org", orgId);
                }

                // 成本组织默认为当前的申请部门
                this.getModel().setValue("costorg", newDptId);
            }
        }

        // 采购组织变化带出收货（库存）组织和结算组织
        if (StringUtils.equals("org", fieldKey)) {
            DynamicObject purOrg = (DynamicObject) changedData[0].getNewValue();
            // An empty purchase org counts as id 0 when the receiving and settlement defaults are
            // computed.
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            // 获取收货(库存)组织 默认值
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            // Errors from the org service are shown as a tip instead of failing the field change.
            // rcvorg may already have been updated when the settlement lookup throws.
            try {
                Long invOrgId = malOrgService.getDefaultInvOrg(purOrgId);
                setOrg("rcvorg", invOrgId);
                Long orgId = 0L;
                // Under delegation, settlement is derived from the purchase and inventory orgs;
                // otherwise it is derived from the demand and purchase orgs. The rcvorg branch
                // uses the same rule.
                if (MalOrgServiceFactory.hasDelegantRalation()) {
                    orgId = malOrgService.getDefaultSettleOrg(purOrgId, invOrgId);
                } else {
                    DynamicObject dptOrg = (DynamicObject) this.getModel().getValue("deporg");
                    Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
                    orgId = malOrgService.getDefaultSettleOrg(dptOrgId, purOrgId);
                }
                setOrg("settleorg", orgId);
            } catch (Exception exception) {
                // 给予提示
                this.getView().showTipNotification(exception.getMessage());
            }
        }

        // 收货组织变化带出结算组织
        if (StringUtils.equals("rcvorg", fieldKey)) {
            // Recomputes only the settlement org when the receiving org changes, with the same
            // two-way rule as the org branch. Missing orgs count as 0.
            DynamicObject invOrg = (DynamicObject) changedData[0].getNewValue();
            DynamicObject purOrg = (DynamicObject) this.getModel().getValue("org");
            Long invOrgId = invOrg != null ? invOrg.getLong("id") : 0L;
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            Long orgId = 0L;
            IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();
            if (MalOrgServiceFactory.hasDelegantRalation()) {
                orgId = malOrgService.getDefaultSettleOrg(purOrgId, invOrgId);
            } else {
                DynamicObject dptOrg = (DynamicObject) this.getModel().getValue("deporg");
                Long dptOrgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
                orgId = malOrgService.getDefaultSettleOrg(dptOrgId, purOrgId);

            }
            setOrg("settleorg", orgId);
        }
        if (StringUtils.equals("settleorg", fieldKey)) {
            // The invoice org follows the settlement org. Clearing settlement leaves invoiceorg
            // unchanged.
            DynamicObject settleOrgDyo = (DynamicObject) changedData[0].getNewValue();
            if (null != settleOrgDyo) {
                this.getModel().setValue("invoiceorg", (long) settleOrgDyo.getLong("id"));
            }
        }
    }

    /**
     * 根据购买量变化，进行合计价金变化
     *
     * @param fieldKey
     * @param changedData
     * @param model
     */
    protected void qtyPropertyChange(String fieldKey, ChangeData[] changedData,
            IDataModel model) {
        // Checks the new quantity for the changed row. If the value did not change, the method
        // returns at once. Zero or a negative value restores the old quantity, so a change from 3
        // to 0 goes back to 3. Any other value recomputes the row amount and all totals.
        if (StringUtils.equals("qty", fieldKey)) {
            // 获取当前行
            int rowIndex = changedData[0].getRowIndex();
            // 获取当前实体
            DynamicObject rowEntity = model.getEntryRowEntity("entryentity", rowIndex);
            // 商品单价
            BigDecimal price = rowEntity.getBigDecimal("goodprice");
            BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
            if (oldVal.compareTo(newVal) == 0) {
                return;
            }
            if (newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) < 0) {
                // Writing the old value back raises another qty change, from 0 to 3 in the
                // example. That change takes the normal path and recomputes the amount for 3.
                model.setValue("qty", oldVal, rowIndex);
                return;
            }
            handleQtyChanged(rowIndex, newVal, price);
            // Refreshes the quantity column so the client shows the value that was accepted.
            this.getView().updateView("entryentity.qty");
        }
    }

    /**
     * The row amount is quantity times unit price, for example 5 × 19.90 = 99.50. The four header
     * totals are then rebuilt from the sum of all rows' goodamount through bindAccountData, which
     * also resets freight to zero.
     */
    protected void handleQtyChanged(int rowIndex, BigDecimal newVal, BigDecimal price) {
        // 计算商品总金额 = 数量*含税单价
        BigDecimal amount = newVal.multiply(price);
        this.getModel().setValue("goodamount", amount, rowIndex);
        // 合计价金发生变化
        this.bindAccountData(calTotalAmount());
    }

    /**
     * 根据BeforeF7SelectEvent设置F7值过滤
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Narrows each organisation picker to the ids allowed by the field before it in the chain.
        // When that field is empty its id counts as 0, and the org service is asked for that id.
        // The material picker is handled last by setMaterialF7Filter.
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        boolean hasRelation = MalOrgServiceFactory.hasDelegantRalation();
        IMalOrgService malOrgService = MalOrgServiceFactory.getMalOrgService();

        // 申请组织
        if (StringUtils.equals(fieldKey, "deporg") && hasRelation) {
            showParameter.setCaption(ResManager.loadKDString("申请部门", "MalMakeOrderCorePlugin_3", "scm-mal-formplugin"));
            DynamicObject person = (DynamicObject) this.getModel().getValue("reqperson");
            if (null != person) {
                Long personId = person.getLong("id");
                // 按申请人可申请的组织过滤
                QFilter filter = new QFilter("id", QCP.in, malOrgService.getDemandOrgList(personId));
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }

        // 采购组织
        if (StringUtils.equals(fieldKey, "org")) {
            // 根据部门过滤采购组织
            DynamicObject dptOrg = (DynamicObject) this.getModel().getValue("deporg");
            Long dptOrgId = dptOrg != null ? (Long) dptOrg.getLong("id") : 0L;
            QFilter filter = new QFilter("id", QCP.in, malOrgService.getPurchaseOrgList(dptOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // 库存（收货）组织
        if (StringUtils.equals(fieldKey, "rcvorg")) {
            // 根据采购组织过滤库存组织
            DynamicObject purOrg = (DynamicObject) this.getModel().getValue("org");
            Long purOrgId = purOrg != null ? (Long) purOrg.getLong("id") : 0L;
            QFilter filter = new QFilter("id", QCP.in, malOrgService.getInvOrgList(purOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);

        }

        // 核算组织和结算组织
        if (StringUtils.equals(fieldKey, "settleorg") || StringUtils.equals(fieldKey, "invoiceorg")) {
            DynamicObject purOrg = (DynamicObject) this.getModel().getValue("org");
            Long purOrgId = purOrg != null ? purOrg.getLong("id") : 0L;
            // 如果存在委托关系，则按收货类型的组织进行过滤，否则按照申请组织进行过滤
            Long orgId = 0L;
            if (hasRelation) {
                DynamicObject invOrg = (DynamicObject) this.getModel().getValue("rcvorg");
                orgId = invOrg != null ? invOrg.getLong("id") : 0L;
            } else {
                DynamicObject dptOrg = (DynamicObject) this.getModel().getValue("deporg");
                orgId = dptOrg != null ? dptOrg.getLong("id") : 0L;
            }
            QFilter filter = new QFilter("id", QCP.in, malOrgService.getSettleOrgList(purOrgId, orgId));
            log.info("@@@结算组织F7打开过滤条件：" + filter);
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }

        // 设置物料过滤
        setMaterialF7Filter(fieldKey, showParameter);
    }


    /**
     * 设置物料F7弹窗的过滤
     * @param fieldKey
     * @param showParameter
     */
    public void setMaterialF7Filter(String fieldKey, ListShowParameter showParameter) {
        // 物料过滤
        if (StringUtils.equals(fieldKey, "material")) {
            // Limits material choices to materials whose enablepur is "1" and that
            // BaseDataServiceHelper allows for the purchase org. When no purchase org is set, id 0
            // is used.
            DynamicObject purOrg = (DynamicObject) this.getModel().getValue("org");
            Long purOrgId = purOrg != null ? (Long) purOrg.getLong("id") : 0L;
            QFilter filter =
                    new QFilter("enablepur", QCP.equals, "1").and(BaseDataServiceHelper.getBaseDataFilter("bd_material", purOrgId));
            showParameter.getListFilterParameter().getQFilters().add(filter);
        }
    }

    /**
     * 清空组织相关字段值
     */
    public void clearOrg() {
        // Clears all six organisation fields between beginInit and endInit, so the clearing does
        // not start the propertyChanged cascade that would fill them again.
        this.getModel().beginInit();
        this.getModel().setValue("deporg", null);
        this.getModel().setValue("org", null);
        this.getModel().setValue("rcvorg", null);
        this.getModel().setValue("settleorg", null);
        this.getModel().setValue("invoiceorg", null);
        // 清空成本组织数据
        this.getModel().setValue("costorg", null);
        this.getModel().endInit();
    }

    /**
     * 获取商品和物料的映射关系
     *
     * @param prodIdList 商品主键id
     * @return
     */
    protected Map<String, Map<Long, Long>> getProdMatMappingMap(List<Long> prodIdList) {
        // bindEntryData reads the keys prodMat, prodCat and catMat from the map returned here.
        return null;
    }

    /**
     * 计算商品总金额
     *
     * @return
     */
    protected BigDecimal calTotalAmount() {
        // Adds up goodamount over every entry row, converting each value with
        // CommonUtil.getBigDecimalPro. Rows of 50.00 and 99.50 give 149.50, and an empty grid
        // gives zero.
        BigDecimal totalAmount = BigDecimal.ZERO;
        DynamicObjectCollection dyoCol = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dyo : dyoCol) {
            totalAmount = totalAmount.add(CommonUtil.getBigDecimalPro(dyo.get("goodamount")));
        }
        return totalAmount;
    }

    /**
     * 查看商品详情
     *
     * @param productId
     */
    protected void showDetailPage(String productId) {}

    /**
     * 添加收货人信息
     */
    protected void addReceipt() {
        // Opens the mal_address form as a modal dialog with isCallByMakeOrder set. Its close
        // callback id, mal_address, sends the returned address on to setReturnData.
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId("mal_address");
        param.setCaption(
                ResManager.loadKDString("添加收货人信息", "MalMakeOrderCorePlugin_4", "scm-mal-formplugin", new Object[0]));
        Map<String, Object> customFilter = new HashMap<>();
        customFilter.put("isCallByMakeOrder", Boolean.TRUE);
        param.setCustomParams(customFilter);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "mal_address"));
        openPage(param);
    }

    /**
     * 修改收货人信息
     */
    protected void modifyReceipt() {
        // Opens the mal_receiptlist form as a modal dialog. On close, its action id is handled the
        // same way as a newly added address.
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mal_receiptlist");
        param.setCaption(
                ResManager.loadKDString("收货人信息列表", "MalMakeOrderCorePlugin_5", "scm-mal-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCloseCallBack(new CloseCallBack(this, "mal_receiptlist"));
        openPage(param);
    }

    /**
     * Both receipt dialogs are shown through this method.
     */
    protected void openPage(FormShowParameter param) {
        this.getView().showForm(param);
    }

    /**
     * The returned receipt is applied first. An afterSubmit callback then closes this order form.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        setReturnData(closedCallBackEvent);
        if ("afterSubmit".equals(closedCallBackEvent.getActionId())) {
            this.getView().close();
        }
    }

    protected void setReturnData(ClosedCallBackEvent closedCallBackEvent) {
        // Only the two receipt dialogs are handled here. A null return value changes nothing.
        if ("mal_address".equals(closedCallBackEvent.getActionId())
                || "mal_receiptlist".equals(closedCallBackEvent.getActionId())) {
            Map<String, String> returnData = (HashMap<String, String>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                setReceiptInfo(returnData);
            }
        }
    }

    protected void setReceiptInfo(Map<String, String> returnData) {
        // The receipt fields, labels and fee handling are updated only when the returned id
        // differs from the current receipt, so picking the same address again does nothing. The
        // returned map carries the same keys as the mal_address query in fillReceipt.
        String receipt = (String) this.getModel().getValue("receipt");
        if (!StringUtils.equals(receipt, returnData.get("id"))) {
            this.getModel().setValue("receipt", returnData.get("id"));
            this.getModel().setValue("addressid", returnData.get("address"));
            ((Label) this.getControl("receiptname")).setText(returnData.get("name"));
            ((Label) this.getControl("receiptaddress"))
                    .setText(formatAddress(returnData.get("wholeaddress")));
            ((Label) this.getControl("receiptphone")).setText(returnData.get("phone"));
            ((Label) this.getControl("receiptemail")).setText(returnData.get("email"));
            handleFeeByAddressChanged();
        }
    }

    /**
     * Called after the receipt address changes. In this class its body is empty.
     */
    protected void handleFeeByAddressChanged() {

    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // After rows are deleted, the header totals are rebuilt from the goodamount of the rows
        // that remain, and the whole view is refreshed.
        super.afterDeleteRow(e);
        // 删除行之后计算合计金额
        this.getView().updateView("entryentity");
        this.bindAccountData(calTotalAmount());
        this.getView().updateView();
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // 判读分录为空时，提示用户
        DynamicObjectCollection dyoCol = this.getModel().getEntryEntity("entryentity");
        // Deletion is cancelled when every row is selected or when fewer than two rows exist, so
        // at least one product always stays. For example, 3 rows with 2 selected may be deleted,
        // but 3 rows with all 3 selected may not.
        int[] selectIndex = getSelectIndex();
        if (dyoCol.size() == selectIndex.length || dyoCol.size() < 2) {
            this.getView()
                    .showMessage(ResManager.loadKDString("至少需要一条商品记录才能进行结算，不能全部删除。", "MalMakeOrderCorePlugin_6", "scm-mal-formplugin", new Object[0]));
            e.setCancel(true);
        }
    }

    protected int[] getSelectIndex() {
        // Reads the indexes of the selected rows from the grid's client-side state.
        EntryGrid grid = this.getView().getControl("entryentity");
        return grid.getEntryState().getSelectedRows();
    }

    /**
     * 提交订单
     */
    public void makeOrder() {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        super.beforeDoOperation(event);
        // Routes form operations by key. The two receipt operations open their dialogs. makeorder
        // runs the freight check. deleteentry is cancelled when no row is selected. Any other key
        // passes through untouched.
        String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
        switch (operateKey) {
            // 添加收货人
            case ADD_RECEIPT:
                addReceipt();
                break;
            // 修改收获人
            case MODIFY_RECEIPT:
                modifyReceipt();
                break;
            // 提交
            case MAKE_ORDER:
                // checkFrieght either asks the user to confirm or calls makeOrder directly.
                checkFrieght();
                break;
            case DELETEENTRY:
                int[] selectIndex = getSelectIndex();
                if (selectIndex.length < 1) {
                    this.getView()
                        .showMessage(ResManager.loadKDString("请至少选择一件商品。", "MalMakeOrderCorePlugin_7", "scm-mal-formplugin", new Object[0]));
                    event.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查运费
     */
    public void checkFrieght() {
        // Groups the entry rows by supplier and sums avgfreight and goodamount for each supplier.
        // Each supplier with freight adds a warning line. If there are any warnings, a Yes/No
        // confirmation with callback id make_order is shown; otherwise makeOrder runs at once.
        DynamicObjectCollection entryDyoCol =
                (DynamicObjectCollection) this.getModel().getDataEntity(true).get("entryentity");

        // The currency's name is used in the messages, and its amtprecision rounds the shortfall.
        DynamicObject currObj = (DynamicObject) this.getModel().getDataEntity(true).get("curr");
        String curr = String.valueOf(currObj.get("name"));
        // 获取前端传递的参数
        Map<String, Object> showParameterMap = this.getView().getFormShowParameter().getShowParameter().getCustomParams();

        // The product source is read from the first passed-in product, as in bindEntryData.
        List<Map<String, Object>> entryArray =
                (List<Map<String, Object>>) showParameterMap.get("slectProd");


        StringBuilder sb = new StringBuilder();
        // Each distinct supplier value over all rows is checked once.
        Set<Object> supplierSet = entryDyoCol.stream().map(x -> x.get("supplier")).collect(Collectors.toSet());
        for (Object supplierid : supplierSet) {
            BigDecimal freightTotal = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;


            for (DynamicObject goodsObject : entryDyoCol) {
                if (supplierid.equals(goodsObject.get("supplier"))) {
                    BigDecimal avgfreight =
                            goodsObject.getBigDecimal("avgfreight");
                    BigDecimal goodamount = goodsObject.getBigDecimal("goodamount");
                    freightTotal = freightTotal.add(avgfreight);
                    totalAmount = totalAmount.add(goodamount);
                }
            }
            // Suppliers whose total freight is zero add no message.
            if (freightTotal.compareTo(BigDecimal.ZERO) > 0) {
                if (entryArray.get(0).get("cart_goodsource").equals(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())){
                    String addressId = (String) this.getModel().getValue("addressid");
                    // For self-run products, the free-shipping threshold for this supplier and
                    // address decides the text. For example, a threshold of 200 and a supplier
                    // total of 150.456 at precision 2 give a shortfall of 49.54. A threshold of
                    // zero adds no message.
                    BigDecimal freightFree = MalFeeHandleHelper.getFreightFree(addressId, String.valueOf(supplierid));
                    if (freightFree.compareTo(BigDecimal.ZERO) > 0) {
                        QFilter filter = new QFilter("id", QCP.equals, Long.valueOf(String.valueOf(supplierid)));
                        QFilter[] filters = {filter};
                        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "name", filters);
                        String differenceAmount =
                                String.valueOf(freightFree.subtract(totalAmount).setScale(currObj.getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                        String msg = String.format(
                                ResManager.loadKDString("%1$s的订单还差%2$s%3$s包邮，请确认是否继续提交？", "MalMakeOrderCorePlugin_26", "scm-mal-formplugin", new Object[0]),
                                String.valueOf(supplier.get("name")), differenceAmount, curr);
                        sb.append(msg).append('\n');
                    }
                }else {
                    // For the other source, a fixed freight warning is added for each supplier
                    // that has freight.
                    sb.append(ResManager.loadKDString("京东商城的订单包含运费，请确认是否继续提交？", "MalMakeOrderCorePlugin_30", "scm-mal-formplugin", new Object[0])).append('\n');
                }

            }
        }
        // The per-supplier lines become the detail text of the confirmation dialog.
        if (sb.length() > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("make_order", this);
            String confirmTip = ResManager.loadKDString("您的订单包含运费，请确认是否继续提交？", "MalMakeOrderCorePlugin_31", "scm-mal-formplugin", new Object[0]);
            this.getView().showConfirm(confirmTip, String.valueOf(sb), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBacks);
        } else {
            makeOrder();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the make_order confirmation is handled, and makeOrder runs only when the user
        // answers Yes. Answering No leaves the form as it was.
        if (StringUtils.equals("make_order", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                makeOrder();
            }
        }
    }

    /**
     * Hyperlink clicks from the entry grid are registered in registerListener but ignored here.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
    }



    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // For the submit button, the checks run in sequence, and each later check is skipped once
        // an earlier one has cancelled: required header fields, entry rows, purchase type, then
        // the delegation check. The attachment-upload check runs either way. A click on the
        // product panel opens the detail page for its goods value.
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        IDataModel model = this.getModel();
        if (StringUtils.equals(source.getKey(), MAKE_ORDER)) {
            // Missing field names are collected one after another, each ending in a separator, so
            // they can be joined into a single message.
            StringBuilder sb = new StringBuilder();
            if (null == model.getValue("reqperson")) {
                sb.append(ResManager.loadKDString("申请人,", "MalMakeOrderCorePlugin_8", "scm-mal-formplugin", new Object[0]));
            }
            if (null == model.getValue("deporg")) {
                sb.append(ResManager.loadKDString("申请组织,", "MalMakeOrderCorePlugin_9", "scm-mal-formplugin", new Object[0]));
            }
            if (StringUtils.isBlank((Object) model.getValue("remark"))) {
                sb.append(ResManager.loadKDString("申请事由,", "MalMakeOrderCorePlugin_10", "scm-mal-formplugin", new Object[0]));
            }
            if (null == model.getValue("receipt") || StringUtils.isBlank((Object) model.getValue("receipt"))) {
                sb.append(ResManager.loadKDString("收货人信息,", "MalMakeOrderCorePlugin_11", "scm-mal-formplugin", new Object[0]));
            }

            if (null == model.getValue("settleorg")) {
                sb.append(ResManager.loadKDString("核算公司,", "MalMakeOrderCorePlugin_12", "scm-mal-formplugin", new Object[0]));
            }

            if (null == model.getValue("rcvorg")) {
                sb.append(ResManager.loadKDString("收货组织,", "MalMakeOrderCorePlugin_13", "scm-mal-formplugin", new Object[0]));
            }

            if (null == model.getValue("org")) {
                sb.append(ResManager.loadKDString("采购组织,", "MalMakeOrderCorePlugin_14", "scm-mal-formplugin", new Object[0]));
            }

            if (null == model.getValue("invoiceorg")) {
                sb.append(ResManager.loadKDString("货主,", "MalMakeOrderCorePlugin_15", "scm-mal-formplugin", new Object[0]));
            }


            // Extra names from checkNotNull are added to the same list.
            sb.append(checkNotNull());
            if (sb.length() > 1) {
                // Removes the trailing separator before the sentence about required fields is
                // appended.
                sb.deleteCharAt(sb.length() - 1);
                sb.append(ResManager.loadKDString("为必录字段，不允许为空。", "MalMakeOrderCorePlugin_16", "scm-mal-formplugin", new Object[0]));
                this.getView().showMessage(ResManager.loadKDString("必录字段校验不通过。", "MalMakeOrderCorePlugin_17", "scm-mal-formplugin", new Object[0]),
                        sb.toString(), MessageTypes.Default);
                evt.setCancel(true);
            }

            if (!evt.isCancel()) {
                DynamicObjectCollection entryColl = model.getEntryEntity("entryentity");
                String content = fitNullValue(entryColl);
                if (StringUtils.isNotBlank(content)) {
                    this.getView().showMessage(
                            ResManager.loadKDString("商品清单校验不通过，请检查。", "MalMakeOrderCorePlugin_18", "scm-mal-formplugin", new Object[0]),
                            content, MessageTypes.Default);
                    evt.setCancel(true);
                }
            }

            if (!evt.isCancel()) {
                // A non-blank result is shown as the message and cancels the submit.
                String content = checkPurchaseType();
                if (StringUtils.isNotBlank(content)) {
                    this.getView().showMessage(content);
                    evt.setCancel(true);
                }
            }

            if (!evt.isCancel()) {
                // 如果存在委托关系，先校验核算是否与采购组织存在委托关系
                if (MalOrgServiceFactory.hasDelegantRalation()) {
                    DynamicObject pursettleOrg = (DynamicObject) model.getValue("settleorg");
                    DynamicObject purOrg = (DynamicObject) model.getValue("org");
                    DynamicObject invOrg = (DynamicObject) model.getValue("rcvorg");
                    Long purToSetOrgId = 0L;
                    Long invToSettOrgId = 0L;
                    List<Long> purTSetIdList = new ArrayList<Long>();
                    List<Long> invToSettIdList = new ArrayList<Long>();
                    if (null != purOrg) {
                        purTSetIdList =
                                OrgUtil.getToOrg(OrgTypeEnum.PURCHASE.getVal(), OrgTypeEnum.ACCOUNTING.getVal(), purOrg.getLong("id"));
                        purToSetOrgId = purTSetIdList.size() > 0 ? purTSetIdList.get(0) : Long.valueOf(0L);
                    }
                    if (null != invOrg) {
                        invToSettIdList =
                                OrgUtil.getToOrg(OrgTypeEnum.INVENTORY.getVal(), OrgTypeEnum.ACCOUNTING.getVal(), invOrg.getLong("id"));
                        invToSettOrgId = invToSettIdList.size() > 0 ? invToSettIdList.get(0) : Long.valueOf(0L);
                    }
                    // 采购组织没有可结算组织
                    if (purTSetIdList.size() < 1 || invToSettIdList.size() < 1) {
                        this.getView()
                                .showMessage(ResManager.loadKDString("采购组织或库存组织未委托核算组织，请先维护委托关系。", "MalMakeOrderCorePlugin_19", "scm-mal-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                    // 核算公司出现了变化
                    if ((long) pursettleOrg.getLong("id") != purToSetOrgId && (long) pursettleOrg.getLong("id") != invToSettOrgId) {
                        // 核算组织同采购组织和收货组织进行比较
                        this.getView()
                                .showMessage(ResManager.loadKDString("核算公司与采购组织、收货组织的关系不一致，请修改核算公司。", "MalMakeOrderCorePlugin_20", "scm-mal-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                }
            }

            // 附件上传控制
            if (MalOrderUtil.hasAttachmentUploading(getView())) {
                this.getView().showMessage(
                        ResManager.loadKDString("附件上传中，请稍后再试。", "MalMakeOrderCorePlugin_25", "scm-mal-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }

        // 右侧商品信息点击事件
        if (StringUtils.equals(PRODPANEL, source.getKey())) {
            // The goods value comes from the source control's model and is turned into a string,
            // so an empty value becomes "null".
            String productId = String.valueOf(source.getModel().getValue("goods"));
            this.showDetailPage(productId);
        }
    }

    /***
     * 检查采购类型
     *
     * @return
     */
    public String checkPurchaseType() {
        // beforeClick treats an empty string as a pass. Any non-blank text cancels the submit and
        // is shown to the user.
        return "";
    }

    public String checkNotNull() {
        // beforeClick appends the result to its list of missing field names.
        return null;
    }

    public String fitNullValue(DynamicObjectCollection dynamicObjectsParam) {
        // Returns an empty string when the rows pass, and otherwise the text to show. More than
        // getLimitRows rows returns only the row-limit message. Otherwise each row missing a
        // material or purchase type gets one line per missing field, with rows numbered from 1, so
        // row 2 without material gives a line naming row 2 and the material field's display name.
        int rowCount = 1;
        StringBuilder contentRow = new StringBuilder();
        if (dynamicObjectsParam.size() > getLimitRows()) {
            return contentRow
                    .append(MessageFormat.format(ResManager.loadKDString("商品清单分录最多不能超过{0}行。", "MalMakeOrderCorePlugin_21", "scm-mal-formplugin", new Object[0]), getLimitRows()))
                    .toString();
        }
        // 商品清单分录
        DataEntityPropertyCollection properties = dynamicObjectsParam.getDynamicObjectType().getProperties();
        for (DynamicObject dynamicObject : dynamicObjectsParam) {
            // The material and purtype properties are looked up again on every row, and their
            // display names label the messages.
            DynamicProperty materialPro = (DynamicProperty) properties.get("material");
            Object material = materialPro.getValue(dynamicObject);
            DynamicProperty purchaseTypePro = (DynamicProperty) properties.get("purtype");
            Object purchaseType = purchaseTypePro.getValue(dynamicObject);
            if ((null == material || null == purchaseType) && rowCount == 1) {
                contentRow.append(ResManager.loadKDString("商品清单分录：", "MalMakeOrderCorePlugin_22", "scm-mal-formplugin", new Object[0])).append('\n');
            }

            if (null == material) {

                contentRow.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "MalMakeOrderCorePlugin_23", "scm-mal-formplugin", new Object[0]), rowCount));
                // 物料
                contentRow.append(materialPro.getDisplayName());
                contentRow.append(ResManager.loadKDString("不能为空", "MalMakeOrderCorePlugin_24", "scm-mal-formplugin", new Object[0]));
                contentRow.append('\n');
            }

            if (null == purchaseType) {
                contentRow.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "MalMakeOrderCorePlugin_23", "scm-mal-formplugin", new Object[0]), rowCount));
                // 采购类型
                contentRow.append(purchaseTypePro.getDisplayName());
                contentRow.append(ResManager.loadKDString("不能为空", "MalMakeOrderCorePlugin_24", "scm-mal-formplugin", new Object[0]));
                contentRow.append('\n');

            }
            // The row number counts every row, including rows with no missing fields.
            rowCount++;

        }
        return contentRow.toString();
    }

    public int getLimitRows() {
        // Maximum number of entry rows accepted at submit, so fitNullValue rejects 51 or more
        // rows.
        return 50;
    }

}
