/*
 * Stores two documents through DocumentServiceImpl, adds each to the search index, then finds them
 * again by query text, by maps of fields and by datastore retrieval. search accepts index query
 * syntax or a field map whose entries must all match, and retrieve queries the stored properties
 * with typed values.
 */
package com.norbebex.service.impl;

import static org.junit.Assert.assertEquals;

import com.norbebex.LocalServices;
import com.norbebex.dao.ObjectifyDao;
import com.norbebex.entity.Document;
import com.norbebex.enums.FileType;
import com.norbebex.interfaces.EntityField;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Documents stored, put in the search index, and found again.
 */
public class DocumentServiceImplTest extends LocalServices {

    private final DocumentServiceImpl service = new DocumentServiceImpl();
    private Document report, invoice;

    /**
     * save runs first so the document has its id before document(doc) indexes it, and onlyId
     * compares those ids.
     */
    private Document stored(String title, FileType type) {
        Document doc = new Document();
        doc.setTitle(title);
        doc.setFileType(type);
        service.save(doc);
        service.document(doc);
        return doc;
    }

    @Before
    public void twoDocuments() {
        // The DAO is set before either stored() call, because save goes through it.
        service.setObjectifyDao(new ObjectifyDao<>(Document.class));
        report = stored("informe anual", FileType.PDF);
        invoice = stored("factura", FileType.XLS);
    }

    private static Long onlyId(Collection<Document> found) {
        assertEquals(1, found.size());
        return found.iterator().next().getId();
    }

    @Test
    public void searchByTextAndByFields() {
        assertEquals(report.getId(), onlyId(service.search("title:informe")));
        Map<EntityField, Object> fields = new LinkedHashMap<>();
        fields.put(Document.Field.TITLE, "informe");
        assertEquals(report.getId(), onlyId(service.search(fields)));
        // The entries of a field map must all match, and "informe anual" is a PDF, so a TITLE of
        // "informe" with a FILE_TYPE of XLS finds nothing.
        fields.put(Document.Field.FILE_TYPE, "XLS");
        assertEquals(0, service.search(fields).size());
        assertEquals(2, service.search("fileType:PDF OR fileType:XLS").size());
    }

    @Test
    public void retrieveByFields() {
        Map<EntityField, Object> fields = new LinkedHashMap<>();
        fields.put(Document.Field.TITLE, "factura");
        assertEquals(invoice.getId(), onlyId(service.retrieve(fields)));
        // Here the enum value itself is the field value, where search above takes its name as
        // text.
        fields.put(Document.Field.FILE_TYPE, FileType.PDF);
        assertEquals(0, service.retrieve(fields).size());
    }
}
