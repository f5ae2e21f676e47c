package de.pelrivo.webapp.library.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataDocIdTest {

    @Test
    public void theDocumentIdIsTheUrlPathWithBars() {
        assertEquals("|cloudant_store|App|img|logo.png", Utils.getDocIdFromAssetsUrl("file:///cloudant_store/App/img/logo.png"));
        assertEquals("|cloudant_store|App|index.html", Utils.getDocIdFromAssetsUrl("/cloudant_store/App/index.html"));
    }
}
