package kd.scm.pmm.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the purchasing-management (pmm) micro-service {@code IPmmMatMappingService} (another
 * app's service, reached through {@code DispatchServiceHelper.invokeBizService}): the materials mapped to
 * a goods class, from the run's entity {@code pmm_catmatmapping} (rows of {@code category} and {@code material}).
 */
public class PmmMatMappingService {

    public PmmMatMappingService() {
        // created by the service registry
    }

    /**
     * The materials mapped to the goods class; the class is left out when none is.
     *
     * @return goods class → materials
     */
    public Map<Long, List<Long>> getMaterialIdsByGoodsCategoryMapping(Long categoryId) {
        Map<Long, List<Long>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pmm_catmatmapping", "category,material",
                new QFilter("category", "=", categoryId).toArray())) {
            result.computeIfAbsent(categoryId, key -> new ArrayList<>()).add(row.getLong("material"));
        }
        return result;
    }
}
