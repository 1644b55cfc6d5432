/*
 * Imports cart items from an uploaded spreadsheet and exports a failure workbook for rows that
 * could not be added. Upload parses the file into row maps and caches them as JSON in the page
 * cache. After upload, the cached rows are read back, their material, supplier and goods codes are
 * resolved in batched queries, and each row is matched to concrete goods and queued for one batch
 * cart call. Rows that fail validation or matching, and goods the cart service reports back,
 * become rows of an Excel file. The cart is refreshed afterwards, and afterUpload depends on
 * upload having filled the cache key first.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.mal.business.shopcart.service.impl.MalShopCartServiceImpl;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.mal.business.shopcart.vo.MalCarResultVO;

/**
 * Form plugin for the cart page that also listens for uploads, so the import button's file flows
 * through upload and then afterUpload.
 */
public class MalNewShopCartImpExpPlugin extends AbstractBillPlugIn implements UploadListener {

    /**
     * Logger named after the runtime class, used for the upload URL, swallowed parse errors and
     * export failures.
     */
    private Log log = LogFactory.getLog(this.getClass().getName());
    /**
     * Zero-based column positions in each data row. createErrorData writes the columns back in
     * this same order, and setColumn and setExcelHeader list nine keys and titles in matching
     * order, so moving a column means changing all of them. SUPPLIERNAME is only copied into error
     * rows and takes no part in matching.
     */
    private static final int MATERIALNUMBER = 0;
    private static final int MATERIALNAME = 1;
    private static final int GOODSNUMBER = 2;
    private static final int GOODSNAME = 3;
    private static final int PLATFORM = 4;
    private static final int SUPPLIERNUMBER = 5;
    private static final int SUPPLIERNAME = 6;
    private static final int QTY = 7;

    /**
     * Attaches this plugin as the upload listener of the btn_import control, which must be a
     * Button because getControl is assigned to one.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button importBtn = this.getControl("btn_import");
        importBtn.addUploadListener(this);
    }

    /**
     * Only the export key is handled. The loading mask is shown and then removed in the finally
     * block, so it is hidden even if showing it throws. Any other operation key passes through
     * with just the superclass behaviour.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // 实现导出方法
            case "export":
                try {
                    this.getView()
                        .showLoading(new LocaleString(
                            ResManager.loadKDString("正在引出中。", "MalNewShopCartImpExpPlugin_0", "scm-mal-formplugin",
                                new Object[] {})));
                } finally {
                    this.getView().hideLoading();
                }
                break;
        }
    }

    /**
     * Downloads the uploaded file into memory, parses it with ExcelReader and DataSheetHandler,
     * and caches the handler's rows under importDataByMaterial for importDataByMaterial to read
     * back.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);

        // Only the first URL is used; further files in the same upload event are ignored.
        String url = (String) evt.getUrls()[0];
        log.info("@@uploadurl:" + url);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // The buffer is typed as OutputStream for the download call and cast back to
        // ByteArrayOutputStream to get its bytes.
        OutputStream outStream = new ByteArrayOutputStream();
        fileService.download(url, outStream, "httpclient");
        ByteArrayInputStream input = new ByteArrayInputStream(((ByteArrayOutputStream)outStream).toByteArray());

        // 通过excel读取入参文件内容
        ExcelReader reader = new ExcelReader();
        DataSheetHandler handler = new DataSheetHandler();
        // A read exception is only logged at info level and not rethrown, so whatever rows the
        // handler holds at that point are still cached and imported.
        try {
            reader.read(input, handler);
        } catch (Exception e) {
            this.log.info(e.toString());
        }
        Map<Integer, Map<Integer, String>> rows = handler.getRows();
        // The page cache holds strings, so the rows are serialized here and parsed again in
        // importDataByMaterial.
        String importDataStr = JSON.toJSONString(rows);
        this.getPageCache().put("importDataByMaterial", importDataStr);
    }

    /**
     * Runs the real import under a loading mask. Any exception is rethrown unchanged, and the
     * finally block still removes the mask. The isTreeNodeClick cache entry is cleared before
     * importing.
     */
    public void afterUpload(UploadEvent evt) {
        // 正式的导入方法
        try {
            this.getView()
                .showLoading(new LocaleString(ResManager.loadKDString("正在引入中", "MalNewShopCartImpExpPlugin_1",
                    "scm-mal-formplugin", new Object[] {})));
            this.getPageCache().put("isTreeNodeClick", null);
            importDataByMaterial();
        } catch (Exception e) {
            throw e;
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Works in two passes over the same rows. The first pass only collects codes into sets, so
     * each kind of lookup runs as one batched query instead of one per row. The second pass
     * resolves every row against those query results and either queues a cart parameter or records
     * an error row. The queued parameters then go to the cart service in a single call, errors are
     * exported, a notification is shown, and the cart is refreshed.
     */
    private void importDataByMaterial() {
        MalShopCartServiceImpl impl = new MalShopCartServiceImpl();
        // 读取缓存中的导入数据
        String importDataStr = this.getPageCache().get("importDataByMaterial");
        // Yields null when nothing was cached, which the check below treats the same as an empty
        // sheet.
        Map<Integer, Map<Integer, String>> rows = JSONObject.parseObject(importDataStr, Map.class);
        // An empty or missing import stops here with an error notification and no cart refresh.
        if (rows == null || rows.size() == 0) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("导入的文件数据为空或者不合法，请检查后再导入。",
                    "MalNewShopCartImpExpPlugin_2", "scm-mal-formplugin", new Object[] {}));
            return;
        }

        // 物料编码集合
        Set<String> materialNumberSet = new HashSet<>(16);
        // 供应商编码集合
        Set<String> supplierNumberSet = new HashSet<>(16);
        // 商城商品编码集合
        Set<String> malgoodsSet = new HashSet<>(16);
        // 我的商品编码集合
        Set<String> pmmgoodsSet = new HashSet<>(16);
        List<MalAddCartParam> malAddCartParams = new ArrayList<>(16);
        // Starts at key 2, so the first two rows of the sheet are never imported. Because size()
        // is used as the upper bound and rows are fetched by index, row keys are expected to run
        // from 0 without gaps.
        for (int i = 2; i < rows.size(); i++) {
            Map<Integer, String> row = rows.get(i);
            String platform = row.get(PLATFORM);
            // A material number takes priority, and goods numbers are collected only when it is
            // absent. With neither platform nor supplier the goods number is looked up among both
            // own goods and mall goods. A supplier without a platform, or platform "1", looks only
            // in own goods, and any other platform looks only in mall goods.
            if (row.get(MATERIALNUMBER) != null) {
                materialNumberSet.add(row.get(MATERIALNUMBER));
            } else if (platform == null && row.get(SUPPLIERNUMBER) == null) {
                pmmgoodsSet.add(row.get(GOODSNUMBER));
                malgoodsSet.add(row.get(GOODSNUMBER));
            } else if (platform == null && row.get(SUPPLIERNUMBER) != null) {
                pmmgoodsSet.add(row.get(GOODSNUMBER));
            } else if (platform != null && platform.equals("1")) {
                pmmgoodsSet.add(row.get(GOODSNUMBER));
            } else if (platform != null && !platform.equals("1")) {
                malgoodsSet.add(row.get(GOODSNUMBER));
            }
            // Supplier numbers are gathered for every row, whether it resolves by material or by
            // goods number.
            if (row.get(SUPPLIERNUMBER) != null) {
                supplierNumberSet.add(row.get(SUPPLIERNUMBER));
            }
        }

        // 根据商品编码获取商品 map
        Map<String, List<DynamicObject>> goodsMap = getGoodsDynMap(pmmgoodsSet, malgoodsSet);
        // 根据物料编码获取物料id map
        Map<String, Long> materialNumberMatIdMap = queryMaterialIdByMaterialNumber(materialNumberSet);
        // 根据物料id获取商品obj map
        Map<Long, List<DynamicObject>> materialIdMatGoodsDynMap =
            queryGoodsMappingByMaterial(materialNumberMatIdMap.values());
        Map<String, Long> supplierNumberMatIdMap = querySupplierIdBySupplierNumber(supplierNumberSet);
        List<List<Object>> rowDatas = new ArrayList<>();
        // Goods id to the goods object queued for the cart. Cart results report only a goods id,
        // and this map turns that id back into a goods number and name for the error file.
        Map<Long, DynamicObject> malGoodsIdMap = new HashMap<>();
        for (int i = 2; i < rows.size(); i++) {
            String errorMsg = "";
            Map<Integer, String> row = rows.get(i);
            // 物料编码
            String materialNumber = row.get(MATERIALNUMBER);
            // 物料名称
            String materialName = row.get(MATERIALNAME);
            // 商品编码
            String goodsNumber = row.get(GOODSNUMBER);
            // 商品名称
            String goodsName = row.get(GOODSNAME);
            // 电商平台
            String platform = row.get(PLATFORM);
            // 供应商编码
            String supplierNumber = row.get(SUPPLIERNUMBER);
            // 商品数量
            String qty = row.get(QTY);
            // The quantity is only checked for parseability here, and the value is discarded. A
            // bad value such as "abc" becomes an error row and the row is skipped. A missing
            // quantity passes and defaults to one in createMalAddCartParam.
            try {
                if (qty != null) {
                    new BigDecimal(qty);
                }
            } catch (NumberFormatException e) {
                errorMsg = ResManager.loadKDString("导入的商品数量不合法，请检查。", "MalNewShopCartImpExpPlugin_22",
                    "scm-mal-formplugin", new Object[] {});
                rowDatas.add(createErrorData(row, errorMsg));
                continue;
            }
            // The wanted goods source is "1" when a supplier is given without a platform. A
            // non-empty platform replaces it with EcPlatformEnum's value. It stays null when both
            // are blank, which the matching loop treats as "any source".
            String source = null;
            if (platform == null && row.get(SUPPLIERNUMBER) != null) {
                source = "1";
            }
            if (!StringUtils.isEmpty(platform)) {
                source = EcPlatformEnum.getEnumValue(platform);
            }
            // Without a material number the row is matched by goods number. Without either code no
            // goods lookup happens at all.
            if (StringUtils.isEmpty(materialNumber)) {
                if (StringUtils.isEmpty(goodsNumber)) {
                    // Both messages are errors. When both a goods name and a material name are
                    // present, the message points to an out-of-catalog requisition instead of
                    // asking the user to check the row.
                    if (StringUtils.isEmpty(goodsName) || StringUtils.isEmpty(materialName)) {
                        errorMsg =
                            ResManager.loadKDString("找不到合适的商品，请检查。", "MalNewShopCartImpExpPlugin_3",
                                "scm-mal-formplugin", new Object[] {});
                        rowDatas.add(createErrorData(row, errorMsg));
                    } else {
                        errorMsg =
                            ResManager.loadKDString("找不到合适的商品，请发起目录外请购。", "MalNewShopCartImpExpPlugin_4",
                                "scm-mal-formplugin", new Object[] {});
                        rowDatas.add(createErrorData(row, errorMsg));
                    }

                } else {
                    List<DynamicObject> goodsList = goodsMap.get(goodsNumber);
                    // No goods found for this number under the queried sources, so the row fails
                    // and matching is skipped.
                    if (goodsList == null || goodsList.size() == 0) {
                        errorMsg =
                            ResManager.loadKDString("找不到合适的商品，请发起目录外请购。", "MalNewShopCartImpExpPlugin_4",
                                "scm-mal-formplugin", new Object[] {});
                        rowDatas.add(createErrorData(row, errorMsg));
                        continue;
                    }
                    boolean iscontinue = false;
                    Long supplierid = supplierNumberMatIdMap.get(supplierNumber);
                    // An unresolved supplier also counts as no supplier. That includes a number
                    // missing from the supplier query, for example one filtered out by status or
                    // enable, and in that case the number does not narrow the candidates.
                    boolean hassupplier = supplierid != null && supplierid != 0;
                    DynamicObject curgood = null;
                    // Matching rules. With no supplier and no source, every candidate is queued.
                    // For source "1" with no resolved supplier, every candidate whose source is
                    // "1" is queued. For source "1" with a resolved supplier, the first candidate
                    // with that supplier id is chosen and the loop stops. For any other source,
                    // the first candidate with an equal source is chosen. Example: supplier number
                    // S resolves to id 100 and own-goods candidates have suppliers 200 and 100, so
                    // the second is chosen. If S had not resolved, both would be queued.
                    for (DynamicObject good : goodsList) {
                        if (StringUtils.isEmpty(supplierNumber) && StringUtils.isEmpty(source)) {
                            // 都没填，将商品加入购物车
                            malAddCartParams.add(createMalAddCartParam(good, qty));
                            malGoodsIdMap.put(good.getLong("id"), good);
                            iscontinue = true;
                            continue;
                        }
                        // 我的商品 && 商品来源一致
                        if (source.equals("1") && good.getString("source").equals(source)) {
                            // 没有供应商，将商品加入购物车
                            if (!hassupplier) {
                                malAddCartParams.add(createMalAddCartParam(good, qty));
                                malGoodsIdMap.put(good.getLong("id"), good);
                                iscontinue = true;
                                continue;
                            }
                            // 有供应商 && 供应商id相等
                            if (hassupplier && supplierid.equals(good.getLong("supplier"))) {
                                curgood = good;
                                iscontinue = true;
                                break;
                            }
                        }
                        if (!"1".equals(source) && good.getString("source").equals(source)) {
                            // 渠道id相等
                            curgood = good;
                            iscontinue = true;
                            break;
                        }
                    }
                    // iscontinue records that at least one candidate was queued inside the loop.
                    // The row is an error only if nothing was chosen and nothing was queued.
                    if (curgood != null) {
                        malAddCartParams.add(createMalAddCartParam(curgood, qty));
                        malGoodsIdMap.put(curgood.getLong("id"), curgood);
                    } else if (!iscontinue) {
                        errorMsg =
                            ResManager.loadKDString("导入的商品在对应供应商下未找到合适的商品，请发起目录外请购。",
                                "MalNewShopCartImpExpPlugin_5", "scm-mal-formplugin", new Object[] {});
                        rowDatas.add(createErrorData(row, errorMsg));
                    }
                }

            } else {
                // The id is absent when the number was not returned by the material query under
                // its status, enable and organization filters.
                Long materialId = materialNumberMatIdMap.get(materialNumber);
                if (materialId == null || materialId == 0) {
                    errorMsg =
                        ResManager.loadKDString("导入的物料编码不存在或者物料编码不合法，请检查。", "MalNewShopCartImpExpPlugin_6",
                            "scm-mal-formplugin", new Object[] {});
                    rowDatas.add(createErrorData(row, errorMsg));
                    continue;
                }
                List<DynamicObject> goodsList = materialIdMatGoodsDynMap.get(materialId);
                if (goodsList == null || goodsList.size() == 0) {
                    errorMsg =
                        ResManager.loadKDString("导入的物料找不到合适的商品，请发起目录外请购。",
                            "MalNewShopCartImpExpPlugin_7", "scm-mal-formplugin", new Object[] {});
                    rowDatas.add(createErrorData(row, errorMsg));
                    continue;
                }
                boolean iscontinue = false;
                Long supplierid = supplierNumberMatIdMap.get(supplierNumber);
                boolean hassupplier = supplierid != null && supplierid != 0;
                DynamicObject curgood = null;
                // Same matching rules as the goods-number branch, applied to the goods mapped to
                // this material.
                for (DynamicObject good : goodsList) {
                    if (StringUtils.isEmpty(supplierNumber) && StringUtils.isEmpty(source)) {
                        // 都没填，将商品加入购物车
                        malAddCartParams.add(createMalAddCartParam(good, qty));
                        malGoodsIdMap.put(good.getLong("id"), good);
                        iscontinue = true;
                        continue;
                    }
                    // 我的商品 && 商品来源一致
                    if (source.equals("1") && good.getString("source").equals(source)) {
                        // 没有供应商，将商品加入购物车
                        if (!hassupplier) {
                            malAddCartParams.add(createMalAddCartParam(good, qty));
                            malGoodsIdMap.put(good.getLong("id"), good);
                            iscontinue = true;
                            continue;
                        }
                        // 有供应商 && 供应商id相等
                        if (hassupplier && supplierid.equals(good.getLong("supplier"))) {
                            curgood = good;
                            iscontinue = true;
                            break;
                        }
                    }
                    if (!"1".equals(source) && good.getString("source").equals(source)) {
                        // 渠道id相等
                        curgood = good;
                        iscontinue = true;
                        break;
                    }
                }
                if (curgood != null) {
                    malAddCartParams.add(createMalAddCartParam(curgood, qty));
                    malGoodsIdMap.put(curgood.getLong("id"), curgood);
                } else if (!iscontinue) {
                    errorMsg =
                        ResManager.loadKDString("导入的物料在该供应商下未找到合适的商品，请发起目录外请购。",
                            "MalNewShopCartImpExpPlugin_8", "scm-mal-formplugin", new Object[] {});
                    rowDatas.add(createErrorData(row, errorMsg));
                }
            }

        }
        // Every result returned by batchAddToCartHasResult is written as an error row with its
        // message. A single blank separator row precedes them, and only when there is at least one
        // result. Goods number and name come from malGoodsIdMap via the result's goods id.
        if (malAddCartParams.size() > 0) {
            List<MalCarResultVO> malCarResultList = impl.batchAddToCartHasResult(malAddCartParams);
            if (!malCarResultList.isEmpty()) {
                rowDatas.add(createNullData());
            }
            for (MalCarResultVO result : malCarResultList) {
                rowDatas
                    .add(createErrorDataByGoods(malGoodsIdMap.get(result.getGoodsId()), result.getErrorMessage()));
            }
        }

        // Any error row, whether from validation, matching or the cart call, triggers the export
        // and an error notification. refreshcart runs either way, so rows that were added show in
        // the cart even when others failed.
        if (rowDatas.size() > 0) {
            exportErrorMessage(this.getView(), this.getPageCache(), rowDatas);
            this.getView()
                .showErrorNotification(
                    ResManager.loadKDString("导入购物车的过程中发生错误，具体请参考“导入购物车失败信息.xlsx”中的失败原因",
                        "MalNewShopCartImpExpPlugin_9", "scm-mal-formplugin", new Object[] {}));
        } else {
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("导入购物车成功。",
                    "MalNewShopCartImpExpPlugin_10", "scm-mal-formplugin", new Object[] {}));
        }
        this.getView().invokeOperation("refreshcart");
    }

    /**
     * 创建调用mal购物车接口的加入购物车参数
     * 
     * @param goodsData 商品数据
     * @return 加入购物车参数
     */
    private MalAddCartParam createMalAddCartParam(DynamicObject goodsData, String qty) {
        // The platform is taken from the goods' source field. A null quantity becomes 1.
        // Quantities reaching here were already parsed once by the caller, so this BigDecimal
        // conversion gets the same string that passed that check.
        MalAddCartParam malAddCartParam = new MalAddCartParam();
        malAddCartParam.setGoodsId(goodsData.getLong("id"));
        malAddCartParam.setGoodsNumber(goodsData.getString("number"));
        malAddCartParam.setPlatform(goodsData.getString("source"));
        if (qty != null) {
            malAddCartParam.setQty(new BigDecimal(qty));
        } else {
            malAddCartParam.setQty(BigDecimal.ONE);
        }
        return malAddCartParam;
    }

    /**
     * 获取商品信息
     * 
     * @param selfGoodsNumbers 我的商品编码集合
     * @param ecGoodsNumbers 商城商品编码集合
     * @return 商品编码和商品实体的map
     */
    public Map<String, List<DynamicObject>> getGoodsDynMap(Set<String> selfGoodsNumbers, Set<String> ecGoodsNumbers) {
        // Both queries fill one map keyed by goods number, so one number can list own goods and
        // mall goods side by side. Mall goods are wrapped as pmm_prodmanage objects with the same
        // fields but no supplier, so the matching loop can read both alike. An empty or null set
        // skips its query.
        Map<String, List<DynamicObject>> goodsNumberDynMap = new HashMap<>(16);
        if (selfGoodsNumbers != null && !selfGoodsNumbers.isEmpty()) {
            String selfSlector = "id,name,number,source,supplier";
            // Own goods are restricted to source "1", matching the source the caller compares
            // against for own goods.
            DynamicObjectCollection selfGoodsEntryCol = QueryServiceHelper.query("pmm_prodmanage", selfSlector,
                new QFilter[] {new QFilter("number", "in", selfGoodsNumbers), new QFilter("source", "=", "1")});
            selfGoodsEntryCol.forEach(row -> {
                List<DynamicObject> goodsDynList = goodsNumberDynMap.computeIfAbsent(row.getString("number"),
                    k -> new ArrayList<>());
                DynamicObject goodsDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
                goodsDyn.set("id", row.getLong("id"));
                goodsDyn.set("name", row.getString("name"));
                goodsDyn.set("number", row.getString("number"));
                goodsDyn.set("source", row.getString("source"));
                goodsDyn.set("supplier", row.getLong("supplier"));
                goodsDynList.add(goodsDyn);
            });
        }
        if (ecGoodsNumbers != null && !ecGoodsNumbers.isEmpty()) {
            String malSlector = "id,name,number,source";
            DynamicObjectCollection ecGoodsPriceEntryCol = QueryServiceHelper.query("pbd_mallgoods", malSlector,
                new QFilter[] {new QFilter("number", "in", ecGoodsNumbers)});
            ecGoodsPriceEntryCol.forEach(row -> {
                List<DynamicObject> goodsDynList =
                    goodsNumberDynMap.computeIfAbsent(row.getString("number"), k -> new ArrayList<>());
                DynamicObject goodsDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
                goodsDyn.set("id", row.getLong("id"));
                goodsDyn.set("name", row.getString("name"));
                goodsDyn.set("number", row.getString("number"));
                goodsDyn.set("source", row.getString("source"));
                goodsDynList.add(goodsDyn);
            });
        }
        return goodsNumberDynMap;

    }

    /**
     * Groups product-material mapping rows by material id, producing the same list-of-goods shape
     * as getGoodsDynMap. A mapping with platform "1" takes the own-goods fields including
     * supplier, and any other mapping takes the mall-goods fields without supplier. The DataSet is
     * closed by try-with-resources.
     */
    private Map<Long, List<DynamicObject>> queryGoodsMappingByMaterial(Collection<Long> materialIdList) {
        Map<Long, List<DynamicObject>> materialIdMatGoodsDynMap = new HashMap<>(16);
        String selector =
            "id,platform,goods.id,material.id,ecgoods.id,ecgoods.name,ecgoods.number,ecgoods.source,goods.name,goods.number"
                + ",goods.source,goods.supplier,goods.mallstatus";
        QFilter qFilter = new QFilter("material.id", "in", materialIdList);
        try (
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_prodmatmapping", selector,
                qFilter.toArray(), null);) {
            dataSet.forEach(row -> {
                List<DynamicObject> goodsDynList = materialIdMatGoodsDynMap
                    .computeIfAbsent(row.getLong("material.id"), k -> new ArrayList<>());
                DynamicObject goodsDyn = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");

                if ("1".equals(row.getString("platform"))) {
                    goodsDyn.set("id", row.getLong("goods.id"));
                    goodsDyn.set("name", row.getString("goods.name"));
                    goodsDyn.set("number", row.getString("goods.number"));
                    goodsDyn.set("source", row.getString("goods.source"));
                    goodsDyn.set("supplier", row.getLong("goods.supplier"));
                } else {
                    goodsDyn.set("id", row.getLong("ecgoods.id"));
                    goodsDyn.set("name", row.getString("ecgoods.name"));
                    goodsDyn.set("number", row.getString("ecgoods.number"));
                    goodsDyn.set("source", row.getString("ecgoods.source"));
                }
                goodsDynList.add(goodsDyn);
            });
        }
        return materialIdMatGoodsDynMap;
    }

    /**
     * 获取物料id
     * 
     * @param materialNumberSet 物料编码集合
     * @return 物料编码和物料id的map
     */
    private Map<String, Long> queryMaterialIdByMaterialNumber(Set<String> materialNumberSet) {
        // An empty number set returns an empty map without querying.
        Map<String, Long> materialNumberMatIdMap = new HashMap<>(16);
        if (materialNumberSet.size() == 0) {
            return materialNumberMatIdMap;
        }
        String selector = "id,number";
        QFilter qFilter = new QFilter("number", "in", materialNumberSet);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Limits materials to those visible to the current request's organization, in addition to
        // the status C and enable 1 filters. Numbers failing any filter are simply absent, which
        // the caller reports as a nonexistent material number.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material",
            Long.valueOf(RequestContext.get().getOrgId()));
        DynamicObjectCollection materials = QueryServiceHelper.query("bd_material", selector,
            new QFilter[] {qFilter, statusFilter, enableFilter, orgFilter});
        for (DynamicObject material : materials) {
            // If a number appears more than once in the result, the last id read wins.
            materialNumberMatIdMap.put(material.getString("number"), material.getLong("id"));
        }
        return materialNumberMatIdMap;
    }

    /**
     * 获取供应商id
     * 
     * @param supplierNumberSet 供应商编码集合
     * @return 供应商编码和供应商id的map
     */
    private Map<String, Long> querySupplierIdBySupplierNumber(Set<String> supplierNumberSet) {
        // Same lookup as for materials but without an organization filter. An empty set returns an
        // empty map without querying.
        Map<String, Long> supplierNumberMatIdMap = new HashMap<>(16);
        if (supplierNumberSet.size() == 0) {
            return supplierNumberMatIdMap;
        }
        String selector = "id,number";
        QFilter qFilter = new QFilter("number", "in", supplierNumberSet);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection suppliers = QueryServiceHelper.query("bd_supplier", selector,
            new QFilter[] {qFilter, statusFilter, enableFilter});
        for (DynamicObject supplier : suppliers) {
            supplierNumberMatIdMap.put(supplier.getString("number"), supplier.getLong("id"));
        }
        return supplierNumberMatIdMap;
    }

    /**
     * 创建错误数据
     * 
     * @param row 行数据
     * @param error 错误信息
     * @return 错误数据
     */
    private List<Object> createErrorData(Map<Integer, String> row, String error) {
        // Copies the eight input columns in index order and appends the message, giving the nine
        // values setColumn and setExcelHeader expect.
        List<Object> errorData = new ArrayList<>();
        errorData.add(row.get(MATERIALNUMBER));
        errorData.add(row.get(MATERIALNAME));
        errorData.add(row.get(GOODSNUMBER));
        errorData.add(row.get(GOODSNAME));
        errorData.add(row.get(PLATFORM));
        errorData.add(row.get(SUPPLIERNUMBER));
        errorData.add(row.get(SUPPLIERNAME));
        errorData.add(row.get(QTY));
        errorData.add(error);
        return errorData;
    }

    private List<Object> createErrorDataByGoods(DynamicObject goods, String error) {
        // Used for failures reported by the cart service, where the source row is not known. Only
        // goods number, goods name and the message are filled, and the other six positions stay
        // null to keep the nine-column layout.
        List<Object> errorData = new ArrayList<>();
        errorData.add(null);
        errorData.add(null);
        errorData.add(goods.getString("number"));
        errorData.add(goods.getString("name"));
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        errorData.add(error);
        return errorData;
    }

    private List<Object> createNullData() {
        // Nine nulls forming a blank row that separates row-level errors from cart-service errors
        // in the export.
        List<Object> errorData = new ArrayList<>();
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        errorData.add(null);
        return errorData;
    }

    /**
     * 写入失败消息导出
     * 
     * @param view 当前视图
     * @param cache 页面缓存
     * @param rowDatas 失败行数据
     */
    public void exportErrorMessage(IFormView view, IPageCache cache, List<List<Object>> rowDatas) {
        // Builds one sheet with column keys, localized headers and the body rows, then hands it to
        // ExcelUtil for download. An IOException from building it is reported with a message and
        // logged but not rethrown, so the caller still shows its error notification.
        try {
            ExcelDataEntity excelDataEntity = new ExcelDataEntity();
            excelDataEntity.createSheet();
            excelDataEntity.setFileName(ResManager.loadKDString("导入购物车失败信息.xlsx", "MalNewShopCartImpExpPlugin_11",
                "scm-mal-formplugin", new Object[] {}));
            // 指定导出列
            setColumn(excelDataEntity);
            setExcelHeader(excelDataEntity);
            setEexclBody(excelDataEntity, rowDatas);
            excelDataEntity.setExcelHeaderStyle(1, 4);
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (IOException e) {
            view.showMessage(ResManager.loadKDString("导出失败。", "MalNewShopCartImpExpPlugin_12",
                "scm-mal-formplugin", new Object[] {}));
            log.error("导出失败" + e.getMessage());
        }
    }

    private static void setColumn(ExcelDataEntity excelDataEntity) {
        // Key order must match the value order built by createErrorData.
        List<String> columnList = new ArrayList<>();
        columnList.add("materialnumber");
        columnList.add("materialname");
        columnList.add("goodsnumber");
        columnList.add("goodsname");
        columnList.add("platform");
        columnList.add("suppliernumber");
        columnList.add("suppliername");
        columnList.add("qty");
        columnList.add("errormessage");
        excelDataEntity.setColumnKeyList(columnList);
    }

    private void setExcelHeader(ExcelDataEntity excelDataEntity) throws IOException {
        // Nine localized titles in the same order as the column keys.
        List<String> columnTitle = new ArrayList<>();
        columnTitle.add(
            ResManager.loadKDString("物料编码", "MalNewShopCartImpExpPlugin_13", "scm-mal-formplugin", new Object[] {}));// 物料编码
        columnTitle.add(
            ResManager.loadKDString("物料名称", "MalNewShopCartImpExpPlugin_14", "scm-mal-formplugin", new Object[] {}));// 物料名称
        columnTitle.add(
            ResManager.loadKDString("商品编码", "MalNewShopCartImpExpPlugin_15", "scm-mal-formplugin", new Object[] {}));// 商品编码
        columnTitle.add(
            ResManager.loadKDString("商品名称", "MalNewShopCartImpExpPlugin_16", "scm-mal-formplugin", new Object[] {}));// 商品名称
        columnTitle.add(
            ResManager.loadKDString("电商平台", "MalNewShopCartImpExpPlugin_17", "scm-mal-formplugin", new Object[] {}));// 电商平台
        columnTitle.add(ResManager.loadKDString("供应商编码", "MalNewShopCartImpExpPlugin_18", "scm-mal-formplugin",
            new Object[] {}));// 供应商编码
        columnTitle.add(ResManager.loadKDString("供应商名称", "MalNewShopCartImpExpPlugin_19", "scm-mal-formplugin",
            new Object[] {}));// 供应商名称
        columnTitle.add(
            ResManager.loadKDString("商品数量", "MalNewShopCartImpExpPlugin_20", "scm-mal-formplugin", new Object[] {}));// 商品数量
        columnTitle.add(
            ResManager.loadKDString("失败原因", "MalNewShopCartImpExpPlugin_21", "scm-mal-formplugin", new Object[] {}));// 失败原因
        excelDataEntity.setExcelHeader(columnTitle);
    }

    private void setEexclBody(ExcelDataEntity excelDataEntity, List<List<Object>> rowDatas) throws IOException {
        // Each entry of rowDatas is created and filled at index+1, so the first error row lands at
        // position 1 and the rows keep their list order.
        int index = 0;
        for (List rowData : rowDatas) {
            excelDataEntity.createRow(0, index + 1);
            excelDataEntity.setRowValue(0, rowData, index + 1);
            index++;
        }

    }
}
