/*
 * Collects keyed cleanup actions during an export and runs them later in insertion order. The
 * first action registered for a key is kept, and a duplicate key is logged and dropped.
 */
package com.talvofen.sneakernet.data;

import com.talvofen.sneakernet.SneakerNet;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ExportContext {
    private final Map<String, Runnable> successCleanups = new LinkedHashMap<>();

    public void addSuccessCleanup(String key, Runnable cleanup) {
        if (key == null || key.isBlank() || cleanup == null) {
            return;
        }
        if (successCleanups.containsKey(key)) {
            SneakerNet.LOGGER.warn("导出阶段发现重复清理键: {}，这可能代表同一 storage UUID 被多个物品引用", key);
            return;
        }
        successCleanups.put(key, cleanup);
    }

    public void runSuccessCleanups() {
        for (Map.Entry<String, Runnable> entry : successCleanups.entrySet()) {
            // Each action is wrapped in its own try, so one failure is logged and the remaining
            // cleanups still run.
            try {
                entry.getValue().run();
            } catch (Exception exception) {
                SneakerNet.LOGGER.error("执行导出成功清理动作失败: {}", entry.getKey(), exception);
            }
        }
    }

    public boolean hasSuccessCleanups() {
        return !successCleanups.isEmpty();
    }
}
