/*
 * Edits sysparam record 1 from portal.json. Clearing a required parameter must restore its
 * previous value, while a real change must be kept and saved.
 */
package kd.scm.mal.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

import kd.bos.stub.Host;

/**
 * 商城系统参数：必填参数清空时恢复原值
 */
public class MalSysParamEditTest {

    private Host host;

    @Before
    public void setUp() {
        host = new Host(new PrintStream(new ByteArrayOutputStream()));
        host.run("data portal.json", "open mal_sysparam pkId=1");
    }

    @Test
    public void clearedParamsGetTheirOldValueBack() {
        // Parameters are cleared two ways: set to an empty string, or set with no value at all.
        // Each must return to its earlier "1", "1" or "0".
        host.run("set confirmorder \"\"", "set isshowalways", "set isselfshowalways \"\"");
        assertEquals("1", host.view().getModel().getValue("confirmorder"));
        assertEquals("1", host.view().getModel().getValue("isshowalways"));
        assertEquals("0", host.view().getModel().getValue("isselfshowalways"));
    }

    @Test
    public void changedParamIsKeptAndSaved() {
        // A non-empty new value is kept, and after the save it appears in the stored record.
        host.run("set confirmorder 0", "op save");
        String out = host.run("query mal_sysparam confirmorder");
        assertTrue(out, out.contains("{confirmorder=0}"));
    }
}
