/*
 * Gives processXML a two-server XML document and checks the map it returns, keyed by server_name.
 */
package com.cymeto.gps_dispatch.utils;

import com.cymeto.gps_dispatch.bean.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Map;

import static org.junit.Assert.assertEquals;

/** The server list that the login screens offer, read by HttpRequestUtils.processXML. */
@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    @Test
    public void readsEachServerWithItsAddresses() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><root>"
                + "<item server_name=\"A\" server_id=\"1\" http_address=\"http://127.0.0.1:8090/req\" tcp_address=\"127.0.0.1\" tcp_port=\"9000\">"
                + "<group_item group_item=\"G\" group_id=\"7\" welcome_url=\"w\" unusual_info=\"u\" use_help=\"h\"/></item>"
                + "<item server_name=\"B\" server_id=\"2\" http_address=\"http://127.0.0.1:8091/req\" tcp_address=\"127.0.0.1\" tcp_port=\"9001\"/>"
                + "</root>";
        Map<String, Server> servers = HttpRequestUtils.processXML(null, new ByteArrayInputStream(xml.getBytes("utf-8")));
        // Server B has no group_item child and is still read.
        assertEquals(2, servers.size());
        assertEquals("http://127.0.0.1:8090/req", servers.get("A").getHttp_address());
        assertEquals("9001", servers.get("B").getTcp_port());
        // getServer_ip returns the server_id attribute, 1 for server A, not an address.
        assertEquals("1", servers.get("A").getServer_ip());
    }
}
