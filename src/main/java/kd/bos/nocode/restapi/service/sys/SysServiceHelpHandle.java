/*
 * Routes a request to the service for its form id when that form is one of a fixed set of system
 * forms, and tells the caller whether it was handled.
 */
package kd.bos.nocode.restapi.service.sys;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.nocode.restapi.api.params.RestApiParam;
import kd.bos.nocode.restapi.api.result.RestApiServiceData;
import kd.bos.nocode.restapi.common.util.Pair;
import kd.bos.nocode.restapi.service.wf.WfProcessCenterService;
import kd.bos.nocode.restapi.service.gpt.OcrApiServiceImpl;

/**
 * Hands requests for the sys forms, by form id, to their handler.
 */
public class SysServiceHelpHandle {

    /**
     * Filled once by the static block and only read afterwards; each lambda builds a new service
     * for every request.
     */
    private static final Map<String, Function<RestApiParam<?>, RestApiServiceData<?>>> HANDLERS = new HashMap<>();

    static {
        HANDLERS.put("bos_formmeta", param -> new SysFormMetaServiceImpl().handle(param));
        HANDLERS.put("bos_nocode_stat_card", param -> new StatCardApiServiceImpl().handle(param));
        HANDLERS.put("bos_nocode_filterconfig", param -> new SysFilterConfigServiceImpl().handle(param));
        HANDLERS.put("wf_process_center", param -> new WfProcessCenterService().handle(param));
        HANDLERS.put("bos_nocode_card", param -> new CardServiceImpl().handle(param));
        HANDLERS.put("ocr_meta", param -> new OcrApiServiceImpl().handle(param));
    }

    /**
     * The key is true when a handler took the request; its answer is the value.
     */
    @SuppressWarnings("unchecked")
    public static <R> Pair<Boolean, RestApiServiceData<R>> sysCustomHandle(RestApiParam<?> param) {
        Function<RestApiParam<?>, RestApiServiceData<?>> handler = HANDLERS.get(param.getFormId());
        if (handler == null) {
            // An unknown form id answers (false, null), leaving the request to the caller.
            return Pair.of(false, null);
        }
        // The cast is unchecked: R is whatever type the caller asks for, not what the handler
        // built.
        return Pair.of(true, (RestApiServiceData<R>) handler.apply(param));
    }
}
