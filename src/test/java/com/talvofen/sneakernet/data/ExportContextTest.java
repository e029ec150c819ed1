/*
 * Checks ExportContext's cleanup rules in one pass. A blank key registers nothing, a repeated key
 * keeps its first cleanup, cleanups run in the order added, and a throwing one is skipped without
 * stopping the rest, so only b and c are recorded.
 */
package com.talvofen.sneakernet.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.talvofen.sneakernet.example.PackageExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExportContextTest {
    @Test
    void cleanupsRunInOrderTheFirstKeyWinsAndAThrowingOneDoesNotStopTheRest() {
        PackageExample.startHost(PackageExample.ALL_MODS);
        List<String> ran = new ArrayList<>();
        ExportContext context = new ExportContext();
        context.addSuccessCleanup(" ", () -> ran.add("blank"));
        assertFalse(context.hasSuccessCleanups());

        context.addSuccessCleanup("b", () -> ran.add("b"));
        context.addSuccessCleanup("a", () -> {
            throw new IllegalStateException("cleanup failed");
        });
        context.addSuccessCleanup("b", () -> ran.add("second b"));
        context.addSuccessCleanup("c", () -> ran.add("c"));
        context.runSuccessCleanups();
        assertEquals(List.of("b", "c"), ran);
    }
}
