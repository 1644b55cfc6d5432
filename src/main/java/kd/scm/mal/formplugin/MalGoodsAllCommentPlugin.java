/*
 * Shows one goods item's customer comments as a filterable, paged list. On new data, commentView
 * resets the page to 1 and tabViewDeal runs one unfiltered search. That search supplies the counts
 * on the six filter buttons, the positive rate and the label chips; a second, paged search then
 * fills the list through commentContentView. Filter buttons, label chips, pager buttons and the
 * page-size field all end in doCommentSearch with getFullEsFilterFields, whose filters come from
 * the page cache keys COMMENT_BTN_SELECT and COMMENT_LABEL_SELECT. Each comment row is built as
 * layout metadata, and its detail part is rendered by opening the pbd_prodcomment form inside that
 * row. The page cache also holds the shown labels as JSON: fillLabelView writes it, and
 * onGetControl, click and showCommentInfo read it.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.mal.business.model.comment.MalCommentAggResult;
import kd.scm.mal.business.model.comment.MalCommentAggValue;
import kd.scm.mal.business.model.comment.MalCommentEsSearchParam;
import kd.scm.mal.business.model.comment.MalCommentEsSearchResult;
import kd.scm.mal.business.service.MalCommentEsSearchService;
import kd.scm.malcore.domain.ProdComment;
import kd.scm.malcore.domain.ProdCommentContent;
import kd.scm.malcore.domain.ProdCommentContentDetail;
import kd.scm.malcore.domain.ProdCommentLabel;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * <p>
 * 描述：商品页面评价显示插件
 * </p>
 *
 **/
public class MalGoodsAllCommentPlugin extends AbstractFormPlugin {

    /**
     * Used only by getProdCommentContentList, to log the date parse failures collected over one
     * search result.
     */
    private static final Log log = LogFactory.getLog(MalGoodsAllCommentPlugin.class);

    /**
     * Key of the tab in the parent view whose caption setCommentNum rewrites with the comment
     * count.
     */
    private static final String         TAB_COMMENT = "tabcomment";

    /**
     * Model field that receives the whole-number percentage of level "A" comments, set by
     * fillLabelView.
     */
    private static final String         POSITIVE_RATE =                   "positive_rate";

    /**
     * Keys of the six filter buttons. The selected one is kept in the page cache under
     * COMMENT_BTN_SELECT, and getFullEsFilterFields turns it into a search filter.
     */
    private static final String BTN_ALL = "btn_all";
    private static final String BTN_PICTURE = "btn_picture";
    private static final String BTN_FOLLOW = "btn_follow";
    private static final String BTN_POSITIVE = "btn_positive";
    private static final String BTN_MODERATE = "btn_moderate";
    private static final String BTN_NEGATIVE = "btn_negative";
    /**
     * Model fields for the total and current page. The current page is 1-based in the model, while
     * doCommentSearch receives it minus one.
     */
    private static final String COMMENT_TOTAL_PAGE = "comment_total_page";
    private static final String COMMENT_CURRENT_PAGE = "comment_current_page";
    private static final String COMMENT_FIRST_PAGE = "comment_first_page";
    /**
     * Keys of the four pager buttons, enabled or disabled by setPageButtonEnable and handled in
     * click.
     */
    private static final String COMMENT_PRE_PAGE = "comment_pre_page";
    private static final String COMMENT_NEXT_PAGE = "comment_next_page";
    private static final String COMMENT_END_PAGE = "comment_end_page";

    /**
     * Model field holding the page size as text; getCommentPageSize parses it on each use.
     */
    private static final String COMMENT_PAGE_SIZE = "comment_page_size";
    /**
     * Page cache key for the JSON list of labels queried by fillLabelView.
     */
    private static final String PROD_COMMENT_LABELS = "prodCommentLabels";

    /**
     * Page cache keys for the selected filter button, the selected label id and that label's type.
     * The type is kept because the unselected colour of a label depends on it.
     */
    private static final String COMMENT_BTN_SELECT = "comment_btn_select";
    private static final String COMMENT_LABEL_SELECT = "comment_label_select";
    private static final String COMMENT_LABEL_TYPE_SELECT = "comment_label_type_select";
    /**
     * Suffix added to comment ids, commentator ids and label ids to form container keys; a label's
     * chip container is found again as its id plus this suffix.
     */
    private static final String CONTAINER = "container";

    /**
     * Runs the whole initial load once the form's data is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        commentView();
    }

    /**
     * Changes the parent tab caption only when the form was opened with custom param
     * commentPageSource equal to "mal_newproductdetail". The caption is a map from the current
     * language name to the localized title, so only the current language gets the count.
     * sendFormAction sends the parent's queued metadata change to the client.
     */
    private void setCommentNum(MalCommentEsSearchResult result) {
        Object commentPageSource = getView().getFormShowParameter().getCustomParam("commentPageSource");
        if ("mal_newproductdetail".equals(commentPageSource)) {
            // The search total is a long; the cast assumes it fits an int.
            int num = (int)result.getTotals();
            String numString = getQtyText(num);
            Map<String, Object> map = new HashMap<>();
            Map<String, Object> map1 = new HashMap<>();
            String title = ResManager.loadKDString("商品评价（{0}）", "MalGoodsAllCommentPlugin_0", "scm-mal-formplugin", numString);
            map.put("text", map1);
            map1.put(RequestContext.get().getLang().name(), title);
            this.getView().getParentView().updateControlMetadata(TAB_COMMENT,map);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * Caps display counts: 999 and 1000 show as they are, 1001 shows "1000+". Used for the tab
     * caption and the filter button captions.
     */
    private String getQtyText(int qty) {
        String numString = String.valueOf(qty);
        if(qty > 1000){
            numString = "1000+";
        }
        return numString;
    }

    /**
     * Order matters here. The page is set to 1 and the selected button to "all" before tabViewDeal
     * runs. tabViewDeal caches the label list before commentContentView opens the detail forms
     * that read it.
     */
    private void commentView() {
        // 初始化评价页码为第一页
        this.getModel().beginInit();
        // Wrapped in beginInit/endInit so the change does not raise propertyChanged, which would
        // otherwise start another search through commentCurrentPageChange.
        this.getModel().setValue(COMMENT_CURRENT_PAGE,1);
        this.getModel().endInit();
        this.getView().updateView(COMMENT_CURRENT_PAGE);
        // Marks the "all" button as selected, so getFullEsFilterFields adds no button filter.
        this.getPageCache().put(COMMENT_BTN_SELECT, BTN_ALL);
        // Builds the button counts, label chips and rate from all comments. The list search that
        // follows passes page index 0, because doCommentSearch takes zero-based page numbers.
        tabViewDeal();
        // 第一次进入时，查询第一页数据
        MalCommentEsSearchResult partResult = doCommentSearch(0,getCommentPageSize(),getFullEsFilterFields());
        commentContentView(partResult);
    }

    /**
     * Builds one search on the comment index and runs it through MalCommentEsSearchService. A null
     * page number or size leaves EsSearchParam's own setting in place; tabViewDeal relies on this
     * to aggregate over all comments. Results are sorted on createtime with the flag false. The
     * passed filter list is used as given, and each caller passes a newly built list.
     */
    private MalCommentEsSearchResult doCommentSearch(Integer pageNum, Integer pageSize,List<EsFilterField> esFilterFields) {
        MalCommentEsSearchParam malCommentEsSearchParam = new MalCommentEsSearchParam();
        EsSearchParam esSearchParam = new EsSearchParam();
        if (pageNum != null) {
            esSearchParam.setPageNum(pageNum);
        }
        if (pageSize != null) {
            esSearchParam.setPageSize(pageSize);
        }
        esSearchParam.setEsFilterFields(esFilterFields);
        EsSortField esSortField = new EsSortField("createtime",false);
        esSearchParam.setEsSortFields(new EsSortField[]{esSortField});
        malCommentEsSearchParam.setEsSearchParam(esSearchParam);
        MalCommentEsSearchService malCommentEsSearchService = new MalCommentEsSearchService();
        return malCommentEsSearchService.search(malCommentEsSearchParam);
    }

    /**
     * Starts from the goods and status filter. It then adds at most one filter for the selected
     * button and one for the selected label, and both are added if both are cached. Example: with
     * BTN_NEGATIVE and no label, the list holds the goods filter and an entryentity filter for a
     * LEVEL row whose content is "C".
     */
    private List<EsFilterField> getFullEsFilterFields(){
        List<EsFilterField> esFilterFields = getDefaultCommentEsFilterFields();
        String btn_select = this.getPageCache().get(COMMENT_BTN_SELECT);
        if (StringUtils.isNotBlank(btn_select)) {
            // BTN_ALL and any unknown key fall to default and add no filter.
            switch(btn_select){
                case BTN_PICTURE:
                    //pictureurl !=''
                    EsFilterField esFilterField_picture = new EsFilterField("pictureurl", "!=",
                            new Object[]{""});
                    esFilterFields.add(esFilterField_picture);
                    break;
                case BTN_FOLLOW:
                    // commenttype = 1
                    EsFilterField esFilterField_follow = new EsFilterField("commenttype", "=",
                            new Object[]{"1"});
                    esFilterFields.add(esFilterField_follow);
                    break;
                case BTN_POSITIVE:
                    // Positive, moderate and negative each add an entryentity filter on module
                    // type LEVEL, joined with and to content "A", "B" or "C" respectively.
                    EsFilterField esFilterField_positive = new EsFilterField("entryentity", "entryentity.entrymoduletypenumber", "=",
                            new Object[]{ProdCommentTypeEnum.LEVEL.getVal()});
                    esFilterField_positive.and(new EsFilterField("entryentity", "entryentity.entrycontent", "=", new Object[]{"A"}));
                    esFilterFields.add(esFilterField_positive);
                    break;
                case BTN_MODERATE:
                    EsFilterField esFilterField_moderate = new EsFilterField("entryentity", "entryentity.entrymoduletypenumber", "=",
                            new Object[]{ProdCommentTypeEnum.LEVEL.getVal()});
                    esFilterField_moderate.and(new EsFilterField("entryentity", "entryentity.entrycontent", "=", new Object[]{"B"}));
                    esFilterFields.add(esFilterField_moderate);
                    break;
                case BTN_NEGATIVE:
                    EsFilterField esFilterField_negative = new EsFilterField("entryentity", "entryentity.entrymoduletypenumber", "=",
                            new Object[]{ProdCommentTypeEnum.LEVEL.getVal()});
                    esFilterField_negative.and(new EsFilterField("entryentity", "entryentity.entrycontent", "=", new Object[]{"C"}));
                    esFilterFields.add(esFilterField_negative);
                    break;
                default:
            }
        }
        // 按选中的标签筛选
        String label_select = this.getPageCache().get(COMMENT_LABEL_SELECT);
        // The cached value is a label id as text, compared with entryentity.entrycontent, so this
        // keeps comments having a row whose content equals that id.
        if (StringUtils.isNotBlank(label_select)) {
            EsFilterField esFilterField = new EsFilterField("entryentity","entryentity.entrycontent","=",
                    new Object[]{label_select});
            esFilterFields.add(esFilterField);
        }
        return esFilterFields;
    }

    /**
     * Every search is limited to the current goods id and billstatus "C". A new list is returned
     * on each call because callers add to it.
     */
    private List<EsFilterField> getDefaultCommentEsFilterFields(){
        // 默认查看当前商品的全部评价
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        EsFilterField esFilterField = new EsFilterField("goodsid", "=", new Object[]{getGoodsId()});
        esFilterField.and(new EsFilterField("billstatus","=",new Object[]{"C"}));
        esFilterFields.add(esFilterField);
        return esFilterFields;
    }


    /**
     * Folds the aggregations of an unfiltered search into counts for the filter buttons and
     * labels. As a side effect it updates the parent tab caption through setCommentNum. Null
     * aggregation entries are skipped, and aggregation types other than the four handled here
     * leave the counts untouched.
     */
    private ProdComment getProdComment(MalCommentEsSearchResult result) {
        setCommentNum(result);

        ProdComment prodComment = new ProdComment();
        prodComment.setCommentQty((int)result.getTotals());
        Map<Long, Integer> labelsQty = new LinkedHashMap<>();
        List<MalCommentAggResult> malCommentAggResultList = result.getMalCommentAggResultList();
        for (MalCommentAggResult malCommentAggResult : malCommentAggResultList) {
            if (malCommentAggResult == null) {
                continue;
            }
            String type = malCommentAggResult.getType();
            List<MalCommentAggValue> malCommentAggValueList = malCommentAggResult.getMalCommentAggValueList();
            if (ProdCommentTypeEnum.PICTURE.getVal().equals(type)) {
                // The picture count is read from the first aggregation value, so this type's value
                // list is expected to hold at least one entry.
                prodComment.setPictureQty(malCommentAggValueList.get(0).getQty());
            } else if (ProdCommentTypeEnum.LEVEL.getVal().equals(type)){
                // LEVEL keys "A", "B" and "C" map to the positive, moderate and negative counts;
                // other keys are ignored.
                for (MalCommentAggValue malCommentAggValue : malCommentAggValueList) {
                    if ("A".equals(malCommentAggValue.getKey())) {
                        prodComment.setPositiveQty(malCommentAggValue.getQty());
                    } else if ("B".equals(malCommentAggValue.getKey())) {
                        prodComment.setModerateQty(malCommentAggValue.getQty());
                    } else if ("C".equals(malCommentAggValue.getKey())) {
                        prodComment.setNegativeQty(malCommentAggValue.getQty());
                    }
                }
            } else if (ProdCommentTypeEnum.LABEL.getVal().equals(type)) {
                for (MalCommentAggValue malCommentAggValue : malCommentAggValueList) {
                    // Label keys are parsed as Long label ids; a non-numeric key raises
                    // NumberFormatException.
                    labelsQty.put(Long.valueOf(malCommentAggValue.getKey()),malCommentAggValue.getQty());
                }
            } else if ("commenttype".equals(type)) {
                for (MalCommentAggValue malCommentAggValue : malCommentAggValueList) {
                    // Only key "1" of commenttype counts as a follow-up comment, matching the
                    // BTN_FOLLOW filter.
                    if ("1".equals(malCommentAggValue.getKey())) {
                        prodComment.setFollowQty(malCommentAggValue.getQty());
                    }
                }
            }
        }
        // Re-sorts labels by count, largest first, into a LinkedHashMap, so the 16 chips
        // fillLabelView shows are the most used. Example: {11=3, 12=9, 13=5} becomes {12=9, 13=5,
        // 11=3}. Keys are already unique, so the merge function never decides anything.
        labelsQty = labelsQty.entrySet().stream().sorted(Map.Entry.<Long, Integer>comparingByValue(Collections.reverseOrder())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e2, LinkedHashMap::new));
        prodComment.setLabelsQty(labelsQty);

        return prodComment;
    }

    /**
     * Turns raw search hits into ProdCommentContent objects, one per hit in result order. Each
     * entryentity row becomes one detail. A non-blank pictureurl adds one more detail of type
     * PICTURE with an empty title, so the detail form receives pictures like any other module.
     */
    private List<ProdCommentContent> getProdCommentContentList(MalCommentEsSearchResult result) {
        List<Map<String, Object>> commentSearchResultList = result.getCommentSearchResultList();
        List<ProdCommentContent> prodCommentContentList = new ArrayList<>(commentSearchResultList.size());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:MM");
        StringBuilder logStr = new StringBuilder();
        for (Map<String, Object> resultMap : commentSearchResultList) {
            ProdCommentContent prodCommentContent = new ProdCommentContent();
            // The id is cast directly, so each hit must carry it as a Long.
            prodCommentContent.setId((Long) resultMap.get("id"));
            try {
                // A parse failure leaves the comment time unset and appends the stack trace to
                // logStr instead of stopping the loop.
                prodCommentContent.setCommentTime(simpleDateFormat.parse((String) resultMap.get("createtime")));
            } catch (ParseException e) {
                logStr.append(ExceptionUtil.getStackTrace(e)).append(System.lineSeparator());
            }
            // creatorid goes through String.valueOf so that whatever numeric type the hit holds
            // parses to a Long.
            prodCommentContent.setCommentator(Long.valueOf(String.valueOf(resultMap.get("creatorid"))));
            prodCommentContent.setPrivacyProtectWay((String) resultMap.get("privacyprotectway"));
            // 行转列
            List<Map<String, Object>> entryentity = (List<Map<String, Object>>) resultMap.get("entryentity");
            // The entryentity list is used without a null check, so every hit is expected to carry
            // it.
            List<ProdCommentContentDetail> prodCommentContentDetails = new ArrayList<>(entryentity.size());
            for (Map<String, Object> entry : entryentity) {
                ProdCommentContentDetail prodCommentContentDetail = new ProdCommentContentDetail();
                prodCommentContentDetail.setModuleType((String) entry.get("entrymoduletypenumber"));
                prodCommentContentDetail.setCommentTitle((String) entry.get("entrycommenttitle"));
                prodCommentContentDetail.setValue((String) entry.get("entrycontent"));
                prodCommentContentDetails.add(prodCommentContentDetail);
            }
            // 图片
            if (StringUtils.isNotBlank(resultMap.get("pictureurl"))) {
                ProdCommentContentDetail prodCommentContentDetail = new ProdCommentContentDetail();
                prodCommentContentDetail.setModuleType(ProdCommentTypeEnum.PICTURE.getVal());
                prodCommentContentDetail.setCommentTitle("");
                prodCommentContentDetail.setValue((String)resultMap.get("pictureurl"));
                prodCommentContentDetails.add(prodCommentContentDetail);
            }
            prodCommentContent.setProdCommentContentDetailList(prodCommentContentDetails);
            prodCommentContentList.add(prodCommentContent);
        }
        // All parse failures of one result are written as a single error entry.
        if(logStr.length() > 0){
            log.error(logStr.toString());
        }
        return prodCommentContentList;
    }

    // 查询后显示评价信息
    private void commentContentView(MalCommentEsSearchResult result) {
        // 先获取评价数据
        List<ProdCommentContent> prodCommentContentList = getProdCommentContentList(result);
        // 根据ES的总数设置总页码
        int totals = (int)result.getTotals();
        // Total pages are the ceiling of totals over page size, raised to 1 so an empty result
        // still shows page 1 of 1. Example: 23 comments at size 10 give 2, plus 1 for the
        // remainder, so 3 pages; 0 comments give 0, then 1.
        int totalPage = totals / getCommentPageSize();
        if (totals % getCommentPageSize() != 0) {
            totalPage += 1;
        }
        // 如果正好等于0，把页码设置为1
        if (totalPage == 0) {
            totalPage = 1;
        }
        // Set inside beginInit/endInit and pushed with updateView. setPageButtonEnable reads the
        // new value right after.
        this.getModel().beginInit();
        this.getModel().setValue(COMMENT_TOTAL_PAGE, totalPage);
        this.getModel().endInit();
        this.getView().updateView(COMMENT_TOTAL_PAGE);
        setPageButtonEnable();
        // 初始化评论
        // 填充表格操作
        if (prodCommentContentList.isEmpty()) {
            // With no hits, the list container is hidden and the empty-state container shown; the
            // previous rows are hidden, not deleted.
            this.getView().setVisible(Boolean.FALSE,"commentcontainer");
            this.getView().setVisible(Boolean.TRUE,"commentemptycontainer");
        } else {
            this.getView().setVisible(Boolean.TRUE,"commentcontainer");
            this.getView().setVisible(Boolean.FALSE,"commentemptycontainer");
            // Rows are wrapped in one flex panel with the fixed key commentContainerAp. The next
            // search can then delete the whole previous list by that key before adding the new
            // one.
            Container commentContainer = (Container)this.getControl("commentcontainer");
            // 用js模式创建节点，且固定id，用作全局删除
            FlexPanelAp commentContainerAp = new FlexPanelAp();
            commentContainerAp.setId("commentContainerAp");
            commentContainerAp.setKey("commentContainerAp");
            LocaleString localeString_100 = new LocaleString("100%");
            commentContainerAp.setWidth(localeString_100);
            commentContainerAp.setGrow(1);
            commentContainerAp.setShrink(0);
            commentContainerAp.setDirection("column");
            commentContainerAp.setAlignContent("stretch");
            commentContainerAp.setWrap(false);
            List<Map<String, Object>> commentControl = new ArrayList<>();
            // Commentator ids are collected first, so avatars come from one call and names from
            // one query for the whole page. Repeated ids are passed as they come.
            List<Long> userIds = new ArrayList<>(100);
            Map<Long,String> userNameMap = new HashMap<>(100);
            // 准备数据
            for (ProdCommentContent prodCommentContent : prodCommentContentList) {
                userIds.add(prodCommentContent.getCommentator());
            }
            Map<Long,String> userAvatarPath = UserServiceHelper.getUserAvatarPath(userIds,true);
            // The DataSet is closed by try-with-resources. Names are keyed by user id for the
            // lookup in createUserNameLabel.
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(),"bos_user","id,name",
                    new QFilter[]{new QFilter("id","in",userIds)},"id")){
                dataSet.forEach(row -> {
                    userNameMap.put(row.getLong("id"),row.getString("name"));
                });
            }
            // 逐条生成评价控件
            for (ProdCommentContent prodCommentContent : prodCommentContentList) {
                // One row per comment, in the order doCommentSearch returned them.
                FlexPanelAp commentFlex = createCommentFlex(prodCommentContent,userNameMap,userAvatarPath);
                commentContainerAp.getItems().add(commentFlex);
            }
            // The old commentContainerAp is deleted before the new one is added, so the container
            // holds a single list.
            commentControl.add(commentContainerAp.createControl());
            commentContainer.deleteControls(new String[]{commentContainerAp.getKey()});
            commentContainer.addControls(commentControl);
        }
    }

    /**
     * Builds one comment row: a user column with avatar and masked name beside a content column.
     * The row is keyed by the comment id plus "container" and has a bottom border and margin
     * separating it from the next row.
     */
    private FlexPanelAp createCommentFlex(ProdCommentContent prodCommentContent, Map<Long, String> userNameMap, Map<Long, String> userAvatarPath) {
        FlexPanelAp res = new FlexPanelAp();
        res.setId(prodCommentContent.getId() + CONTAINER);
        res.setKey(prodCommentContent.getId() + CONTAINER);
        LocaleString localeString_100 = new LocaleString("100%");
        res.setWidth(localeString_100);
        res.setDirection("row");
        res.setWrap(false);
        Style style = new Style();
        Border border = new Border();
        border.setBottom("1px_solid_#cccccc");
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setBorder(border);
        style.setMargin(margin);
        res.setStyle(style);
        // Building the content column also opens the detail form into it; see
        // createCommentContentFlex.
        FlexPanelAp commentUserFlex = createCommentUserFlex(prodCommentContent,userNameMap,userAvatarPath);
        FlexPanelAp commentContentFlex = createCommentContentFlex(prodCommentContent);
        res.getItems().add(commentUserFlex);
        res.getItems().add(commentContentFlex);
        return res;
    }

    /**
     * User column, 13% wide, next to the 87% content column. Its key comes from the commentator
     * id, so two comments by the same user on one page give the same key.
     */
    private FlexPanelAp createCommentUserFlex(ProdCommentContent prodCommentContent, Map<Long, String> userNameMap, Map<Long, String> userAvatarPath) {
        // 提取现有创建头像和名称的函数
        FlexPanelAp res = new FlexPanelAp();
        res.setId(prodCommentContent.getCommentator() + "user" + CONTAINER);
        res.setKey(prodCommentContent.getCommentator() + "user" + CONTAINER);
        LocaleString localeString_13 = new LocaleString("13%");
        res.setWidth(localeString_13);
        res.setAlignItems("center");
        LabelAp userNameLabel = createUserNameLabel(prodCommentContent,userNameMap);
        ImageAp userAvatar = createUserAvatar(prodCommentContent,userAvatarPath);
        res.getItems().add(userAvatar);
        res.getItems().add(userNameLabel);
        return res;
    }

    /**
     * Name label 60px wide with automatic wrapping; its text is masked according to the comment's
     * privacy setting.
     */
    private LabelAp createUserNameLabel(ProdCommentContent prodCommentContent, Map<Long, String> userNameMap) {
        // 评价信息
        LabelAp res = new LabelAp();
        Long commentator = prodCommentContent.getCommentator();
        res.setKey(commentator + "UserName");
        res.setId(commentator + "UserName");
        res.setAutoTextWrap(true);
        res.setFontSize(14);
        LocaleString localeString_60px = new LocaleString("60px");
        res.setWidth(localeString_60px);
        // 名称要根据策略展示特殊字符
        StringBuilder name = new StringBuilder(userNameMap.get(commentator));
        String privacyProtectWay = prodCommentContent.getPrivacyProtectWay();
        // The name must exist in userNameMap, since the builder is created from it. "C" hides the
        // whole name as "***". "B" keeps only the first character, so "abc" becomes "a**". Any
        // other value shows the name unchanged.
        if("C".equals(privacyProtectWay)){
            name = new StringBuilder("***");
        } else if("B".equals(privacyProtectWay)){
            // Names shorter than 2 characters are fully replaced; for an empty name, replace(0,1)
            // still inserts "*".
            if(name.length() < 2){
                name.replace(0,1,"*");
            }else{
                // 从第二个开始全屏蔽
                for(int i = 1; i < name.length(); i++){
                    name.replace(i,i + 1,"*");
                }
            }
        }
        res.setName(new LocaleString(name.toString()));
        Margin margin = new Margin();
        margin.setLeft("10px");
        Style style = new Style();
        style.setMargin(margin);
        res.setStyle(style);
        return res;
    }

    /**
     * Builds a round 40px avatar with a 20px left margin.
     */
    private ImageAp createUserAvatar(ProdCommentContent prodCommentContent, Map<Long, String> userAvatarPath) {
        ImageAp imageAp = new ImageAp();
        Long commentator = prodCommentContent.getCommentator();
        String avatarPathUrl = userAvatarPath.get(commentator);
        // The commentator must have an entry in userAvatarPath, as contains is called on the value
        // directly. Paths containing "http" are used as given; others are completed by
        // UrlService.getImageFullUrl.
        if(!avatarPathUrl.contains("http")&&!avatarPathUrl.contains("https")){
            avatarPathUrl = UrlService.getImageFullUrl(avatarPathUrl);
        }
        imageAp.setId(commentator + "Avatar");
        imageAp.setKey(commentator + "Avatar");
        imageAp.setHeight(new LocaleString("40px"));
        imageAp.setWidth(new LocaleString("40px"));
        imageAp.setRadius("100px");
        imageAp.setImageKey(avatarPathUrl);
        Margin margin = new Margin();
        margin.setLeft("20px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);
        return imageAp;
    }

    /**
     * The content column fills the rest of the row (87%, grow 1) and is left empty here. Its key
     * is handed to showCommentInfo, which opens the detail form inside the container with that
     * key.
     */
    private FlexPanelAp createCommentContentFlex(ProdCommentContent prodCommentContent){
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId(prodCommentContent.getId() + "commentContent");
        flexPanelAp.setKey(prodCommentContent.getId() + "commentContent");
        flexPanelAp.setWidth(new LocaleString("87%"));
        flexPanelAp.setGrow(1);
        showCommentInfo(prodCommentContent.getId() + "commentContent",prodCommentContent.getProdCommentContentDetailList());
        return flexPanelAp;
    }

    /**
     * Opens pbd_prodcomment in view mode inside the container named by key. The comment's details
     * go as JSON and the cached label list is passed along, both as custom params. The label cache
     * is filled by fillLabelView, which commentView runs through tabViewDeal before the first list
     * is built.
     */
    private void showCommentInfo(String key, List<ProdCommentContentDetail> prodCommentContentDetailList) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pbd_prodcomment");
        fsp.setCustomParam("openStyle", "view");
        fsp.setCustomParam("commentDetails", SerializationUtils.toJsonString(prodCommentContentDetailList));
        fsp.setCustomParam(PROD_COMMENT_LABELS,this.getPageCache().get(PROD_COMMENT_LABELS));
        // 自定义容器
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey(key);
        this.getView().showForm(fsp);
    }

    /**
     * Runs one search with null page arguments to get counts over all comments of the goods. It
     * then writes the six button captions, the total page count, the label chips and positive
     * rate, and the pager button states.
     */
    private void tabViewDeal() {
        // 查找全部数据
        MalCommentEsSearchResult allResult = doCommentSearch(null,null,getDefaultCommentEsFilterFields());
        ProdComment prodComment = getProdComment(allResult);
        setButtonView(BTN_ALL,ResManager.loadKDString("全部评价","MalGoodsAllCommentPlugin_1", "scm-mal-formplugin"), prodComment.getCommentQty());
        setButtonView(BTN_FOLLOW,ResManager.loadKDString("追评","MalGoodsAllCommentPlugin_2", "scm-mal-formplugin"), prodComment.getFollowQty());
        setButtonView(BTN_PICTURE,ResManager.loadKDString("晒图","MalGoodsAllCommentPlugin_3", "scm-mal-formplugin"), prodComment.getPictureQty());
        setButtonView(BTN_POSITIVE,ResManager.loadKDString("好评","MalGoodsAllCommentPlugin_4", "scm-mal-formplugin"), prodComment.getPositiveQty());
        setButtonView(BTN_MODERATE,ResManager.loadKDString("中评","MalGoodsAllCommentPlugin_5", "scm-mal-formplugin"), prodComment.getModerateQty());
        setButtonView(BTN_NEGATIVE,ResManager.loadKDString("差评","MalGoodsAllCommentPlugin_6", "scm-mal-formplugin"), prodComment.getNegativeQty());
        // 先总页码
        int totalPage = prodComment.getCommentQty() / getCommentPageSize();
        // Unlike commentContentView, this count is not raised to 1: 0 comments at size 10 give 0
        // pages, and setPageButtonEnable then disables the whole pager.
        if (prodComment.getCommentQty() % getCommentPageSize() != 0) {
            totalPage += 1;
        }
        // This setValue is outside beginInit, but propertyChanged reacts only to current page and
        // page size, so no search starts.
        this.getModel().setValue(COMMENT_TOTAL_PAGE, totalPage);
        fillLabelView(prodComment);
        // 设置分页按钮状态
        setPageButtonEnable();
    }

    /**
     * The caption becomes "name (count) ", with the count capped by getQtyText; for example, 1500
     * shows as "(1000+)". Only the current language's text is written.
     */
    private void setButtonView(String btnName, String name, int qty) {
        name = name + " (" + getQtyText(qty) + ") ";
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> map1 = new HashMap<>();
        map.put("text", map1);
        map1.put(RequestContext.get().getLang().name(), name);
        this.getView().updateControlMetadata(btnName,map);
    }

    /**
     * Sets the pager state from the model's total and current pages. A total of 0 forces current
     * page 0 and disables the whole header_page_flex. Otherwise next and last are off on the last
     * page, and first and previous are off on page 1, so with a single page all four are off.
     */
    private void setPageButtonEnable() {
        // 现在是全页码的第几页？
        int total_page = (Integer) this.getModel().getValue(COMMENT_TOTAL_PAGE);
        // Current page 0 is set inside beginInit, so commentCurrentPageChange does not search for
        // it.
        if (total_page == 0) {
            this.getModel().beginInit();
            this.getModel().setValue(COMMENT_CURRENT_PAGE,0);
            this.getModel().endInit();
            this.getView().setEnable(Boolean.FALSE, "header_page_flex");
            return;
        }
        int current_page = (Integer)this.getModel().getValue(COMMENT_CURRENT_PAGE);
        // 下页/尾页按钮是否可以点击
        if (total_page == current_page) {
            this.getView().setEnable(Boolean.FALSE,COMMENT_NEXT_PAGE,COMMENT_END_PAGE);
        } else {
            this.getView().setEnable(Boolean.TRUE,COMMENT_NEXT_PAGE,COMMENT_END_PAGE);
        }
        // 是否第一页
        if (current_page == 1) {
            this.getView().setEnable(Boolean.FALSE,COMMENT_PRE_PAGE,COMMENT_FIRST_PAGE);
        } else {
            this.getView().setEnable(Boolean.TRUE,COMMENT_PRE_PAGE,COMMENT_FIRST_PAGE);
        }
    }

    /**
     * Builds the positive rate and up to 16 label chips from an unfiltered ProdComment, and caches
     * the queried labels for click handling. The chip panel uses the fixed key labelContainerAp,
     * so every call can remove the previous chips first.
     */
    private void fillLabelView(ProdComment prodComment) {
        int commentQty = prodComment.getCommentQty();
        Container labelShowContainer = (Container)this.getControl("labelcontainer");
        FlexPanelAp labelContainerAp = new FlexPanelAp();
        labelContainerAp.setId("labelContainerAp");
        labelContainerAp.setKey("labelContainerAp");
        // With no comments, the chips are removed and the rate shows 100; this also keeps the
        // division below from running with zero.
        if (commentQty == 0) {
            // 删除全部的控件
            labelShowContainer.deleteControls(new String[]{labelContainerAp.getKey()});
            this.getModel().setValue(POSITIVE_RATE,100);
            return;
        }
        // The rate is positive over total as a float, rounded half up to 2 decimals, times 100,
        // then truncated to int. Example: 3 positive of 4 gives 0.75, then 75.
        int positiveRate =
            (int)(BigDecimal.valueOf((float)prodComment.getPositiveQty() / commentQty).setScale(2,BigDecimal.ROUND_HALF_UP)
                .doubleValue() * 100);
        this.getModel().setValue(POSITIVE_RATE,positiveRate);
        Map<Long,Integer> labelsQty = prodComment.getLabelsQty();
        // With no label aggregations, the old chips are removed and the cached label list is left
        // unchanged.
        if (labelsQty == null || labelsQty.isEmpty()) {
            // 删除全部的控件
            labelShowContainer.deleteControls(new String[]{labelContainerAp.getKey()});
            return;
        }
        // 处理评论标签控件
        List<ProdCommentLabel> prodCommentLabels = new ArrayList<>();
        List<Map<String, Object>> labelControl = new ArrayList<>();
        labelContainerAp.setHeight(new LocaleString("100%"));
        labelContainerAp.setWidth(new LocaleString("100%"));
        labelContainerAp.setGrow(0);
        labelContainerAp.setShrink(0);
        labelContainerAp.setDirection("row");
        labelContainerAp.setWrap(true);
        labelContainerAp.setAlignContent("center");
        // Fetches names and types for all aggregated label ids in one query. prodCommentLabels
        // collects them in query order, and labels indexes them by id for the loop below.
        Map<Long,ProdCommentLabel> labels = new HashMap<>(labelsQty.size());
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getPluginName(),"pmm_commentlabel",
            "id,name,labeltype", new QFilter[]{new QFilter("id", "in", labelsQty.keySet())},
            "id")){
            dataSet.forEach(row -> {
                ProdCommentLabel prodCommentLabel = new ProdCommentLabel();
                prodCommentLabel.setId(row.getLong("id"));
                prodCommentLabel.setName(row.getString("name"));
                prodCommentLabel.setLabelType(row.getString("labeltype"));
                prodCommentLabels.add(prodCommentLabel);
                labels.put(row.getLong("id"),prodCommentLabel);
            });
        }
        int qty = 0;
        // Walks labels in descending count order and stops after 16 chips. Each id is expected to
        // be found in pmm_commentlabel, since createFlexPanelAp reads the looked-up label
        // directly.
        for (Map.Entry<Long, Integer> entry : labelsQty.entrySet()) {
            if(qty >= 16){
                break;
            }
            Long labelId = entry.getKey();
            ProdCommentLabel prodCommentLabel = labels.get(labelId);
            FlexPanelAp flexPanelAp = createFlexPanelAp(prodCommentLabel,entry.getValue());
            labelContainerAp.getItems().add(flexPanelAp);
            qty++;
        }
        labelControl.add(labelContainerAp.createControl());
        // 用js模式创建节点，且固定id，用作全局删除
        labelShowContainer.deleteControls(new String[]{labelContainerAp.getKey()});
        labelShowContainer.addControls(labelControl);
        // The cached list holds every queried label, including any beyond the 16 shown.
        // onGetControl and click compare control keys with these ids.
        this.getPageCache().put(PROD_COMMENT_LABELS,SerializationUtils.toJsonString(prodCommentLabels));
    }

    /**
     * Builds one chip: a 120px by 25px rounded box with a border in the label's type colour. The
     * box is keyed by label id plus "container", so labelContainerStyleClick can later recolour
     * its border; the text inside is keyed by the bare id.
     */
    private FlexPanelAp createFlexPanelAp(ProdCommentLabel prodCommentLabel, int qty) {
        String color = getColor(prodCommentLabel);
        FlexPanelAp res = new FlexPanelAp();
        res.setId(prodCommentLabel.getId() + CONTAINER);
        res.setKey(prodCommentLabel.getId() + CONTAINER);
        res.setRadius("5px");
        res.setHeight(new LocaleString("25px"));
        res.setGrow(0);
        res.setAlignItems("center");
        res.setShrink(0);
        res.setIndex(1);
        res.setJustifyContent("center");
        res.setWrap(false);
        res.setWidth(new LocaleString("120px"));
        res.setName(new LocaleString(prodCommentLabel.getId() + CONTAINER));
        Border border = new Border();
        border.setTop("1px_solid_" + color);
        border.setLeft("1px_solid_" + color);
        border.setBottom("1px_solid_" + color);
        border.setRight("1px_solid_" + color);
        Margin margin = new Margin();
        margin.setRight("10px");
        margin.setBottom("10px");
        Style style = new Style();
        style.setBorder(border);
        style.setMargin(margin);
        res.setStyle(style);
        LabelAp labelAp = createLabelText(prodCommentLabel,qty);
        res.getItems().add(labelAp);
        return res;
    }

    /**
     * Chip text is the label name with its count, shown as "(1000+)" above 1000. The key is the
     * bare label id, which onGetControl and click compare against.
     */
    private LabelAp createLabelText(ProdCommentLabel prodCommentLabel, int qty) {
        String color = getColor(prodCommentLabel);
        LabelAp labelAp = new LabelAp();
        labelAp.setId(String.valueOf(prodCommentLabel.getId()));
        labelAp.setKey(String.valueOf(prodCommentLabel.getId()));
        labelAp.setLabelStyle("1");
        labelAp.setShrink(0);
        labelAp.setForeColor(color);
        labelAp.setFontSize(12);
        labelAp.setClickable(true);
        String name = prodCommentLabel.getName() + "(" + qty + ")";
        if(qty > 1000){
            name = prodCommentLabel.getName() + "(1000+)";
        }
        labelAp.setName(new LocaleString(name));
        return labelAp;
    }

    /**
     * Type "1" gets the darker grey #666666 and any other type #999999. labelStyleClick and
     * labelContainerStyleClick restore these colours on deselect, but they check only "1" and "0".
     */
    private String getColor(ProdCommentLabel prodCommentLabel) {
        String labelType = prodCommentLabel.getLabelType();
        String color = "";
        if("1".equals(labelType)){
            color = "#666666";
        } else {
            color = "#999999";
        }
        return color;
    }

    /**
     * Queues a client updateControlMetadata action that sets the font colour "fc" of the control
     * with that key: themeColor when selected, #666666 otherwise. It is called in pairs to move
     * the highlight from one filter button to another.
     */
    private void clickStyleChange(String key, boolean isClicking) {
        List<Object> list = new ArrayList<>();
        Map<String, String> dataMap = new HashMap<>();
        list.add(key);
        if(isClicking){
            dataMap.put("fc", "themeColor");
        }else{
            dataMap.put("fc", "#666666");
        }
        list.add(dataMap);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    /**
     * The page size field holds text and is parsed on every call; non-numeric text raises
     * NumberFormatException.
     */
    private Integer getCommentPageSize() {
        return Integer.valueOf((String)this.getModel().getValue(COMMENT_PAGE_SIZE));
    }

    /**
     * The goods id comes from custom param goodsId and must be a Long; every search is scoped by
     * it.
     */
    private Long getGoodsId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("goodsId");
    }

    /**
     * Subscribes this plugin to clicks on the six filter buttons and the four pager buttons. Label
     * chips are created at run time, so they are wired in onGetControl instead.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn_all = (Button)this.getView().getControl(BTN_ALL);
        Button btn_picture = (Button)this.getView().getControl(BTN_PICTURE);
        Button btn_follow = (Button)this.getView().getControl(BTN_FOLLOW);
        Button btn_positive = (Button)this.getView().getControl(BTN_POSITIVE);
        Button btn_moderate = (Button)this.getView().getControl(BTN_MODERATE);
        Button btn_negative = (Button)this.getView().getControl(BTN_NEGATIVE);

        Button comment_first_page = (Button)this.getView().getControl(COMMENT_FIRST_PAGE);
        Button comment_pre_page = (Button)this.getView().getControl( COMMENT_PRE_PAGE);
        Button comment_next_page = (Button)this.getView().getControl(COMMENT_NEXT_PAGE);
        Button comment_end_page = (Button)this.getView().getControl(COMMENT_END_PAGE);

        btn_all.addClickListener(this);
        btn_picture.addClickListener(this);
        btn_follow.addClickListener(this);
        btn_positive.addClickListener(this);
        btn_moderate.addClickListener(this);
        btn_negative.addClickListener(this);

        comment_first_page.addClickListener(this);
        comment_pre_page.addClickListener(this);
        comment_next_page.addClickListener(this);
        comment_end_page.addClickListener(this);
    }

    /**
     * A current page change reloads that page, and a page size change restarts at page 1. Values
     * set inside beginInit/endInit do not arrive here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if(COMMENT_CURRENT_PAGE.equals(e.getProperty().getName())){
            commentCurrentPageChange(e);
        }
        if(COMMENT_PAGE_SIZE.equals(e.getProperty().getName())){
            commentPageSizeChange();
        }

    }

    private void commentCurrentPageChange(PropertyChangedArgs e) {
        // 防止修改总页数时超出当前页数范围
        ChangeData changeData = e.getChangeSet()[0];
        Integer newValue = (Integer) changeData.getNewValue();
        Integer oldValue = (Integer) changeData.getOldValue();

        Integer totalPage =  (Integer)this.getModel().getValue(COMMENT_TOTAL_PAGE);
        // If the old page already lies beyond the total, the change is ignored without a search.
        // Otherwise a new page past the total is clamped to the total by writing the data entity
        // directly inside beginInit. Example: total 5, on page 5, next gives 6, which is clamped
        // to 5.
        if (totalPage.compareTo(oldValue) < 0) {
            return;
        }
        else if (totalPage.compareTo(newValue) < 0) {
            this.getModel().beginInit();
            this.getModel().getDataEntity().set(COMMENT_CURRENT_PAGE,totalPage);
            this.getModel().endInit();
            this.getView().updateView(COMMENT_CURRENT_PAGE);

        }
        // 进行查询
        if (oldValue.compareTo((Integer)this.getModel().getValue(COMMENT_CURRENT_PAGE)) != 0) {
            // A search runs only when the resulting page differs from the old one. In the example
            // above 5 equals 5, so nothing reloads. From page 3, previous gives 2 and searches
            // page index 1.
            MalCommentEsSearchResult result = doCommentSearch(((Integer)this.getModel().getValue(COMMENT_CURRENT_PAGE))-1,getCommentPageSize(),getFullEsFilterFields());
            commentContentView(result);
        }
    }

    /**
     * A new size moves the page boundaries, so the list restarts at page 1 with the current
     * filters, and commentContentView recomputes the total pages.
     */
    private void commentPageSizeChange() {
        // 需要进行查询
        // 初始化评价页码为第一页
        this.getModel().beginInit();
        this.getModel().setValue(COMMENT_CURRENT_PAGE,1);
        this.getModel().endInit();
        this.getView().updateView(COMMENT_CURRENT_PAGE);
        MalCommentEsSearchResult result = doCommentSearch(0,getCommentPageSize(),getFullEsFilterFields()
        );
        commentContentView(result);
    }

    /**
     * Label chips exist only as run-time metadata. When the framework asks for a control whose key
     * equals a cached label id, this supplies a Label bound to this view with this plugin as click
     * listener. The first matching id wins, and other keys keep the default handling.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 需要对这些控件添加事件
        String labelsJson = getPageCache().get(PROD_COMMENT_LABELS);
        if (StringUtils.isNotBlank(labelsJson)) {
            List<ProdCommentLabel> prodCommentLabels =
                SerializationUtils.fromJsonStringToList(labelsJson,ProdCommentLabel.class);
            for (ProdCommentLabel prodCommentLabel : prodCommentLabels) {
                if (StringUtils.equals(String.valueOf(prodCommentLabel.getId()),e.getKey())) {
                    Label label = new Label();
                    label.setView(this.getView());
                    label.setKey(e.getKey());
                    label.addClickListener(this);
                    e.setControl(label);
                    return;
                }
            }
        }
    }

    /**
     * The six filter buttons go to commentButtonClick and return. Otherwise the source key is
     * compared with the cached label ids, then with the pager keys. Both of these branches run
     * only when the event source is a Button.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = null;
        if (evt.getSource() instanceof Button) {
            button = (Button)evt.getSource();
        }
        List<String> commentButtons = Arrays.asList(BTN_ALL, BTN_FOLLOW, BTN_MODERATE, BTN_PICTURE, BTN_POSITIVE, BTN_NEGATIVE);
        if (button != null && commentButtons.contains(button.getKey())) {
            commentButtonClick(button.getKey());
            return;
        }
        // 点击的是评价标签
        String prodCommentLabelsJson = getPageCache().get(PROD_COMMENT_LABELS);
        if (button != null && StringUtils.isNotBlank(prodCommentLabelsJson)) {
            List<ProdCommentLabel> prodCommentLabels =
                SerializationUtils.fromJsonStringToList(prodCommentLabelsJson,ProdCommentLabel.class);
            ProdCommentLabel clickProdCommentLabel = null;
            // Matches the clicked key against every cached label id; if several match, the last
            // one is used.
            for (ProdCommentLabel prodCommentLabel : prodCommentLabels) {
                if (button.getKey().equals(String.valueOf(prodCommentLabel.getId()))) {
                    clickProdCommentLabel = prodCommentLabel;
                }
            }
            if (clickProdCommentLabel != null) {
                commentLabelClick(clickProdCommentLabel);
            }
        }
        // 点击的是分页按钮
        if (button != null && COMMENT_PRE_PAGE.equals(button.getKey())) {
            // Pager buttons change the current page through setValue, which raises
            // propertyChanged; commentCurrentPageChange then clamps and reloads.
            // setPageButtonEnable disables previous and first on page 1.
            this.getModel().setValue(COMMENT_CURRENT_PAGE,((int)this.getModel().getValue(COMMENT_CURRENT_PAGE)) - 1);
        } else if (button != null && COMMENT_FIRST_PAGE.equals(button.getKey())) {
            this.getModel().setValue(COMMENT_CURRENT_PAGE,1);
        } else if (button != null && COMMENT_NEXT_PAGE.equals(button.getKey())) {
            this.getModel().setValue(COMMENT_CURRENT_PAGE,((int)this.getModel().getValue(COMMENT_CURRENT_PAGE)) + 1);
        } else if (button != null && COMMENT_END_PAGE.equals(button.getKey())) {
            this.getModel().setValue(COMMENT_CURRENT_PAGE,this.getModel().getValue(COMMENT_TOTAL_PAGE));
        }


    }

    /**
     * Works like a radio group: clicking the selected button does nothing. Otherwise the page
     * resets to 1 without raising propertyChanged, the highlight moves to the new button, and any
     * selected label is cleared. Then page index 0 is searched with the new filter.
     */
    private void commentButtonClick(String key) {
        // 点击的是单选按钮
        String oldSelect = this.getPageCache().get(COMMENT_BTN_SELECT);
        if (key.equals(oldSelect)) {
            return;
        }
        this.getModel().beginInit();
        this.getModel().setValue(COMMENT_CURRENT_PAGE,1);
        this.getModel().endInit();
        this.getView().updateView(COMMENT_CURRENT_PAGE);
        clickStyleChange(key,true);
        clickStyleChange(oldSelect,false);
        this.getPageCache().put(COMMENT_BTN_SELECT,key);
        // 取消选中标签
        String labelSelect = this.getPageCache().get(COMMENT_LABEL_SELECT);
        if (StringUtils.isNotBlank(labelSelect)) {
            // The label type is read before the cache entries are removed, because both style
            // calls need it to pick the unselected colour.
            String labelSelectType = this.getPageCache().get(COMMENT_LABEL_TYPE_SELECT);
            labelStyleClick(labelSelect,labelSelectType,false);
            labelContainerStyleClick(labelSelect+"container",labelSelectType,false);
            this.getPageCache().remove(COMMENT_LABEL_SELECT);
            this.getPageCache().remove(COMMENT_LABEL_TYPE_SELECT);
        }
        MalCommentEsSearchResult result = doCommentSearch(0,getCommentPageSize(),getFullEsFilterFields());
        commentContentView(result);
    }

    // 参数：1.控件id  2.标签类型 3.是否选中（点击）
    private void labelStyleClick(String key, String labelType, boolean isClick) {
        // Queues a font colour change for a chip's text: themeColor when selected; otherwise
        // #666666 for type "1" and #999999 for type "0". For any other type the map stays empty
        // and no colour is sent.
        List<Object> list = new ArrayList<>();
        Map<String, String> dataMap = new HashMap<>();
        list.add(key);
        if(isClick){
            dataMap.put("fc", "themeColor");
        }else{
            if ("1".equals(labelType)) {
                dataMap.put("fc", "#666666");
            } else if ("0".equals(labelType)) {
                dataMap.put("fc", "#999999");
            }
        }
        list.add(dataMap);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    /**
     * Recolours all four borders of a chip container through updateControlMetadata, using key "s"
     * for style, "b" for border and "r", "l", "t", "b" for the sides. The colour follows the same
     * choice as labelStyleClick; for a type other than "1" or "0" the colour text stays empty.
     */
    private void labelContainerStyleClick(String key, String labelType, boolean isClick) {
        List<Object> list = new ArrayList<>();
        Map<String, Object> dataMap = new HashMap<>();
        list.add(key);
        // 设置颜色
        String color = "";
        if(isClick){
            color = "themeColor";
        } else {
            if ("1".equals(labelType)) {
                color = "#666666";
            } else if ("0".equals(labelType)) {
                color = "#999999";
            }
        }

        Map<String,Object> style = new HashMap<>();
        Map<String,Object> border = new HashMap<>();
        border.put("r","1px_solid_" + color);
        border.put("l","1px_solid_" + color);
        border.put("t","1px_solid_" + color);
        border.put("b","1px_solid_" + color);
        style.put("b",border);
        dataMap.put("s",style);
        list.add(dataMap);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    /**
     * Labels toggle. Clicking the selected label deselects it, clicking another label moves the
     * selection, and clicking with none selected selects it. The label id and type are cached for
     * getFullEsFilterFields and for later deselection.
     */
    private void commentLabelClick(ProdCommentLabel prodCommentLabel) {
        // label单选
        String oldSelect = this.getPageCache().get(COMMENT_LABEL_SELECT);
        String oldSelectType = this.getPageCache().get(COMMENT_LABEL_TYPE_SELECT);

        if (StringUtils.isNotBlank(oldSelect)&&oldSelect.equals(String.valueOf(prodCommentLabel.getId()))) {
            labelStyleClick(oldSelect,oldSelectType,false);
            labelContainerStyleClick(oldSelect+ CONTAINER,oldSelectType,false);
            this.getPageCache().remove(COMMENT_LABEL_SELECT);
            this.getPageCache().remove(COMMENT_LABEL_TYPE_SELECT);
        }else if(StringUtils.isNotBlank(oldSelect)&&!oldSelect.equals(String.valueOf(prodCommentLabel.getId()))){
            labelStyleClick(oldSelect,oldSelectType,false);
            labelContainerStyleClick(oldSelect+CONTAINER,oldSelectType,false);
            labelStyleClick(String.valueOf(prodCommentLabel.getId()),prodCommentLabel.getLabelType(),true);
            labelContainerStyleClick(prodCommentLabel.getId()+CONTAINER,prodCommentLabel.getLabelType(),true);
            this.getPageCache().put(COMMENT_LABEL_SELECT,String.valueOf(prodCommentLabel.getId()));
            this.getPageCache().put(COMMENT_LABEL_TYPE_SELECT,prodCommentLabel.getLabelType());
        } else {
            labelStyleClick(String.valueOf(prodCommentLabel.getId()),prodCommentLabel.getLabelType(),true);
            labelContainerStyleClick(prodCommentLabel.getId()+CONTAINER,prodCommentLabel.getLabelType(),true);
            this.getPageCache().put(COMMENT_LABEL_SELECT,String.valueOf(prodCommentLabel.getId()));
            this.getPageCache().put(COMMENT_LABEL_TYPE_SELECT,prodCommentLabel.getLabelType());
        }
        // This setValue is not inside beginInit, so propertyChanged runs commentCurrentPageChange.
        // That method searches when the page was not already 1, using the new label but the old
        // button.
        this.getModel().setValue(COMMENT_CURRENT_PAGE,1);
        // 取消已选的按钮，并选择全部评价
        String btnSelect = this.getPageCache().get(COMMENT_BTN_SELECT);
        // A label narrows the "all" set, so any other selected button is reset in style and
        // replaced by BTN_ALL in the cache before the final search.
        if (StringUtils.isNotBlank(btnSelect)&&!BTN_ALL.equals(btnSelect)) {
            clickStyleChange(btnSelect,false);
            clickStyleChange(BTN_ALL,true);
            this.getPageCache().put(COMMENT_BTN_SELECT,BTN_ALL);
        }
        // 重新查询评论
        MalCommentEsSearchResult result = doCommentSearch(0,getCommentPageSize(),getFullEsFilterFields());
        // Shows the search at page index 0 with the label filter and no button filter.
        commentContentView(result);
    }
}
