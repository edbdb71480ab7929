package com.alnelix.cas.client.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnelix.cas.client.CasTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

public class UrlUtilsTest {
    @BeforeClass
    public static void initFilter() throws Exception {
        CasTestSupport.filter("http://localhost:8081/cas", "includePatterns", "*",
                "ignoreCasFilterUrls", "/, *.do, resource/1/*, report");
    }

    @Test
    public void patternRules() {
        assertTrue(UrlUtils.matchIncludePatterns("http://localhost/app/any/page"));
        assertTrue(UrlUtils.matchIgnoreCasFilterUrls("http://localhost/app/"));
        assertFalse(UrlUtils.matchIgnoreCasFilterUrls("http://localhost/app/page"));
        assertTrue(UrlUtils.matchIgnoreCasFilterUrls("http://localhost/app/run.do?x=1"));
        assertTrue(UrlUtils.matchIgnoreCasFilterUrls("http://localhost/app/resource/1/E455A/"));
        assertFalse(UrlUtils.matchIgnoreCasFilterUrls("http://localhost/app/resource/2/E455A"));
        assertTrue(UrlUtils.matchIgnoreCasFilterUrls("http://localhost/app/daily/report;jsessionid=AB12"));
        assertFalse(UrlUtils.matchIgnoreCasFilterUrls("http://localhost/app/reports"));
    }

    @Test
    public void staticFiles() {
        // Static-file detection ignores case and strips a query or ;jsessionid, but needs the
        // extension at the end of the path, so site.css/page is not static.
        assertTrue(UrlUtils.isStaticFile("http://localhost/app/css/Site.CSS?v=1"));
        assertTrue(UrlUtils.isStaticFile("http://localhost/app/img/a.png;jsessionid=AB12"));
        assertFalse(UrlUtils.isStaticFile("http://localhost/app/site.css/page"));
    }
}
