/*
 * Stores a file kept in Cloud Storage as an Objectify entity with a title, description, date,
 * tags, type, deleted flag and free-form JSON data, and converts it to and from org.json objects.
 * The JSON constructor and setFromJSON both turn the storage path given under the FILE key into a
 * blob key and keep the raw path in bucket. They also derive a serving URL: an Images service URL
 * for IMAGE files, otherwise a URL on the current module's host with the path appended.
 * getServingUrl computes the same URL lazily when none is stored. The data string is what the
 * datastore keeps, while dataJSON is its parsed, unpersisted form, kept in step by setData and the
 * load and save hooks. getDocumentBuilder and getIndex feed the same fields to the Search API.
 */
package com.norbebex.entity;

import com.google.appengine.api.blobstore.BlobKey;
import com.google.appengine.api.blobstore.BlobstoreService;
import com.google.appengine.api.blobstore.BlobstoreServiceFactory;
import com.google.appengine.api.images.ImagesService;
import com.google.appengine.api.images.ImagesServiceFactory;
import com.google.appengine.api.images.ServingUrlOptions;
import com.google.appengine.api.modules.ModulesServiceFactory;
import com.google.appengine.api.search.Index;
import com.google.appengine.api.search.IndexSpec;
import com.google.appengine.api.search.SearchServiceFactory;
import com.google.apphosting.api.ApiProxy;
import com.googlecode.objectify.Key;
import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;
import com.googlecode.objectify.annotation.Ignore;
import com.googlecode.objectify.annotation.OnLoad;
import com.googlecode.objectify.annotation.OnSave;
import com.norbebex.Controls;
import com.norbebex.enums.FileType;
import com.norbebex.interfaces.EntityField;
import com.norbebex.utils.DateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Entidad ficheros de GCS
 */
@Entity()
@com.googlecode.objectify.annotation.Index
public class Document implements Comparable<Document> {

    /**
     * Nombre de las propiedades del documento
     */
    public static enum Field implements EntityField {
        /**
         * Each constant's name is the key read from and written to the JSON objects below, and for
         * indexed fields also the Search field name; setFromJSON compares these names with the
         * caller's allowed fields.
         */
        ID("id"),
        TITLE("title"),
        FILE("file"),
        FILE_TYPE("fileType"),
        DATE("date"),
        DESCRIPTION("description"),
        DATA("data"),
        SERVING_URL("servingUrl"),
        TAGS("tags"),
        DELETED("deleted");

        private String name;

        Field(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

    };

    private static final Logger logger = Logger.getLogger(Document.class.getName());
    private static final String INDEX_NAME = "document";
    private static final BlobstoreService blobstoreService = BlobstoreServiceFactory.getBlobstoreService();
    private static final ImagesService imagesService = ImagesServiceFactory.getImagesService();
    @Ignore
    JSONObject dataJSON;
    public static final String SERVICE_RETRIEVE_IDS = "ids";
    /**
     * Environment attribute key whose value is the app's default version hostname, used when
     * building serving URLs for non-image files.
     */
    private static final String GOOGLE_AUTH_SERVICE = "com.google.appengine.runtime.default_version_hostname";
    /**
     * Datastore id; null until assigned, and getKey, the search document id and compareTo all read
     * it.
     */
    @Id
    private Long id;
    /**
     * bucket holds the raw storage path the blob key was made from; it is appended to build
     * non-image serving URLs and supplies a default title.
     */
    private String title, servingUrl, bucket;
    private BlobKey file;
    private FileType fileType;
    /**
     * Starts as creation time; setDate or setFromJSON can make it null, in which case getDate
     * returns the current time without storing it.
     */
    private Date date = new Date();
    private String description, data;
    private List<String> tags = new ArrayList();
    private boolean deleted = false;

    /**
     * Runs after Objectify loads the entity and rebuilds dataJSON from the persisted string. Blank
     * or unparsable data leaves the empty object set by the no-arg constructor, the latter with a
     * logged warning.
     */
    @OnLoad
    private void initDataJson() {
        if (data != null && !data.trim().isEmpty()) {
            try {
                this.dataJSON = new JSONObject(data);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al iniciar", ex);
            }
        }
    }

    /**
     * Runs before each save and copies dataJSON back into data, so edits made through setDataJSON
     * or on the object itself are what get persisted.
     */
    @OnSave
    private void saveDataJson() {
        data = dataJSON.toString();
    }

    public Document() {
        //dataJSON no puede ser nulo al guardar (ver saveDataJson)
        this.dataJSON = new JSONObject();
    }

    /**
     * Builds a new document from request JSON. Errors are logged and swallowed, so the object can
     * come back partly filled, because a failure skips all keys read after it.
     */
    public Document(JSONObject json) {
        this();
        try {
            // FILE holds a storage path such as "/gs/bucket/dir/report.pdf"; the blob key is made
            // from it, and the raw path is kept for URLs and the default title.
            if (json.has(Field.FILE.getName())) {
                this.bucket = json.getString(Field.FILE.getName());
                this.file = blobstoreService.createGsBlobKey(bucket);
            }
            if (json.has(Field.ID.getName())) {
                this.id = json.getLong(Field.ID.getName());
            }
            // The date may be text DateHelper can parse or epoch milliseconds; "" + value makes
            // either into text for the first attempt. If both attempts fail, the date becomes the
            // current time.
            if (json.has(Field.DATE.getName())) {
                try {
                    date = DateHelper.parse("" + json.get(Field.DATE.getName()));
                } catch (Exception ex) {
                    try {
                        date = new Date(json.getLong(Field.DATE.getName()));
                    } catch (Exception ex2) {
                        date = null;
                    }
                }

                if (this.date == null) {
                    this.date = new Date();
                }
            }
            // optString yields an empty string when DESCRIPTION is absent, so description is never
            // null after this line.
            this.description = json.optString(Field.DESCRIPTION.getName());
            if (json.has(Field.TITLE.getName())) {
                this.title = json.optString(Field.TITLE.getName());
            }
            // With no title or a blank one, the last path segment becomes the title, e.g.
            // "/gs/bucket/dir/report.pdf" gives "report.pdf"; a path without "/" leaves it unset.
            if (this.title == null || title.trim().isEmpty()) {
                if (bucket != null && bucket.contains("/")) {
                    String fileName = bucket.substring(bucket.lastIndexOf("/") + 1);
                    this.title = fileName;
                }
            }
            // A missing type defaults to OTHER. A name not in FileType throws, and the outer catch
            // then ends construction before data, tags and the serving URL are set.
            this.fileType = FileType.valueOf(json.optString(Field.FILE_TYPE.getName(), "OTHER"));

            // DATA must be a nested object; setData stores its text and reparses it into dataJSON.
            if (json.has(Field.DATA.getName())) {
                setData(json.optJSONObject(Field.DATA.getName()).toString());
            }

            // Tags arrive as one comma-separated string, e.g. "a,b" becomes [a, b]; the parts are
            // not trimmed.
            if (json.has(Field.TAGS.getName())) {
                this.tags = new ArrayList(Arrays.asList(json.getString(Field.TAGS.getName()).split(",")));
            }

            if (fileType == FileType.IMAGE && file != null) {
                try {
                    this.servingUrl = imagesService.getServingUrl(ServingUrlOptions.Builder.withBlobKey(file).secureUrl(true));
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Error al leer la imagen", ex);
                }
            } else if (fileType != FileType.IMAGE && file != null) {
                try {
                    ApiProxy.Environment env = ApiProxy.getCurrentEnvironment();
                    this.servingUrl = "https://" + ModulesServiceFactory.getModulesService().getCurrentModule() + "-dot-"
                            + env.getAttributes().get(GOOGLE_AUTH_SERVICE) + bucket;
                    logger.log(Level.INFO, "> ServingUrl: {0}", this.servingUrl);
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Error al construir la servingURL del archivo", ex);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al construir el documento desde un JSON", ex);
        }
    }

    /**
     * Serializes the document for clients; errors are logged and the JSON built so far is
     * returned. org.json's put removes the key for a null value, so a null description, title or
     * id is simply absent.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            if (this.getFile() != null) {
                json.put(Field.FILE.getName(), this.getFile().getKeyString());
            }
            if (this.date != null) {
                // The date goes out both as epoch milliseconds and as text formatted by
                // Controls.SDF; a null date omits both.
                json.put(Field.DATE.getName(), this.date.getTime());
                json.put("dateString", Controls.SDF.format(this.date));
            }
            // May call the Images service or build a URL and cache it in the field, so serializing
            // can change this object's state.
            this.servingUrl = getServingUrl();
            if (this.servingUrl != null) {
                json.put(Field.SERVING_URL.getName(), servingUrl);
            }
            json.put(Field.DESCRIPTION.getName(), this.getDescription());
            json.put(Field.FILE_TYPE.getName(), this.getFileType());
            json.put(Field.ID.getName(), this.getId());
            json.put(Field.TITLE.getName(), this.getTitle());
            json.put(Field.DELETED.getName(), deleted);
            if (dataJSON != null) {
                json.put(Field.DATA.getName(), dataJSON);
            }

            // accumulate stores a single tag as a plain string and turns the value into an array
            // from the second tag on, so clients see "a" for one tag and ["a","b"] for two.
            if (tags != null && !tags.isEmpty()) {
                for (String t : tags) {
                    json.accumulate(Field.TAGS.getName(), t);
                }
            }

        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al armar el JSON", ex);
        }
        return json;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    /**
     * Returns the stored URL, or, when it is blank and a file is set, computes one the same way as
     * the constructor and caches it. A non-image file also needs bucket. Failures are logged and
     * the blank or null value is returned.
     */
    public String getServingUrl() {
        if ((servingUrl == null || servingUrl.trim().isEmpty()) && fileType == FileType.IMAGE && file != null) {
            try {
                this.servingUrl = imagesService.getServingUrl(ServingUrlOptions.Builder.withBlobKey(file).secureUrl(true));
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al leer la imagen", ex);
            }
        } else if ((servingUrl == null || servingUrl.trim().isEmpty()) && fileType != FileType.IMAGE && file != null && bucket != null) {
            try {
                ApiProxy.Environment env = ApiProxy.getCurrentEnvironment();
                this.servingUrl = "https://" + ModulesServiceFactory.getModulesService().getCurrentModule() + "-dot-"
                        + env.getAttributes().get(GOOGLE_AUTH_SERVICE) + bucket;
                logger.log(Level.INFO, "> ServingUrl: {0}", this.servingUrl);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al construir la servingURL del archivo", ex);
            }
        }
        return servingUrl;
    }

    public void setServingUrl(String servingUrl) {
        this.servingUrl = servingUrl;
    }

    /**
     * Stores the raw text and reparses it into dataJSON. Text that is not a JSON object keeps the
     * previous dataJSON, which saveDataJson then writes back over this text.
     */
    public void setData(String data) {
        this.data = data;
        try {
            this.dataJSON = new JSONObject(data);
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the object that saveDataJson persists; the data string only catches up on the next
     * save.
     */
    public void setDataJSON(JSONObject json) {
        this.dataJSON = json;
    }

    public String getData() {
        return data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public BlobKey getFile() {
        return file;
    }

    public void setFile(BlobKey file) {
        this.file = file;
    }

    public FileType getFileType() {
        return fileType;
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public Date getDate() {
        return date != null ? date : new Date();
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Search API index named "document"; getDocumentBuilder produces the entries meant for it.
     */
    public static Index getIndex() {
        IndexSpec indexSpec = IndexSpec.newBuilder().setName(INDEX_NAME).build();
        return SearchServiceFactory.getSearchService().getIndex(indexSpec);
    }

    /**
     * Uses the runtime class, so subclasses get keys of their own kind; the id must be set.
     */
    public Key<? extends Document> getKey() {
        return Key.create(this.getClass(), this.id);
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Builds a Search API document whose id is the web-safe key string, so search hits map back to
     * datastore entities. Tags are joined with spaces, e.g. [a, b] becomes "a b". A null type is
     * indexed as OTHER, and a null date is indexed as the current time through getDate. The caller
     * builds the result and puts it into getIndex().
     */
    public com.google.appengine.api.search.Document.Builder getDocumentBuilder() {
        return com.google.appengine.api.search.Document.newBuilder().setId(getKey().getString())
                .addField(com.google.appengine.api.search.Field.newBuilder().setName(Field.DATE.getName()).setDate(getDate()))
                .addField(com.google.appengine.api.search.Field.newBuilder().setName(Field.DESCRIPTION.getName()).setText(description))
                .addField(com.google.appengine.api.search.Field.newBuilder().setName(Field.TAGS.getName()).setText(String.join(" ", tags)))
                .addField(com.google.appengine.api.search.Field.newBuilder().setName(Field.FILE_TYPE.getName()).setAtom(fileType != null ? fileType.name() : FileType.OTHER.name()))
                .addField(com.google.appengine.api.search.Field.newBuilder().setName(Field.TITLE.getName()).setText(title));
    }

    /**
     * Natural ordering by id, so distinct stored documents stay apart in sorted sets.
     */
    @Override
    public int compareTo(Document other) {
        return id.compareTo(other.id);
    }

    /**
     * Turns the allowed fields into their names so setFromJSON can test membership with contains.
     */
    protected List<String> asList(EntityField[] entityFields) {
        List<String> list = new ArrayList();
        for (EntityField field : entityFields) {
            list.add(field.getName());
        }
        return list;
    }

    /**
     * Applies a partial update in which a key changes only if the request has it and entityFields
     * lists it; e.g. allowing only TITLE makes {"title":"x","id":5} change just the title.
     * Afterwards the serving URL is recomputed for images with a file, or for other files with
     * both file and bucket. In both cases it replaces any SERVING_URL just read.
     */
    public void setFromJSON(JSONObject reqJson, EntityField[] entityFields) {
        try {
            List<String> entities = asList(entityFields);

            if (reqJson.has(Field.DATA.getName()) && entities.contains(Field.DATA.getName())) {
                setData(reqJson.optString(Field.DATA.getName()));
            }

            // Uses the same text-then-milliseconds parsing as the constructor, but a value that
            // fits neither leaves date null instead of the current time.
            if (reqJson.has(Field.DATE.getName()) && entities.contains(Field.DATE.getName())) {
                try {
                    date = DateHelper.parse(reqJson.getString(Field.DATE.getName()));
                } catch (Exception ex) {
                    try {
                        date = new Date(reqJson.getLong(Field.DATE.getName()));
                    } catch (Exception ex2) {
                        date = null;
                    }
                }
            }

            if (reqJson.has(Field.DELETED.getName()) && entities.contains(Field.DELETED.getName())) {
                // A non-boolean value keeps the current flag, since the current flag is passed as
                // the default.
                deleted = reqJson.optBoolean(Field.DELETED.getName(), deleted);
            }

            if (reqJson.has(Field.DESCRIPTION.getName()) && entities.contains(Field.DESCRIPTION.getName())) {
                description = reqJson.optString(Field.DESCRIPTION.getName());
            }

            // A blank path is ignored, which keeps the current file and bucket.
            if (reqJson.has(Field.FILE.getName()) && entities.contains(Field.FILE.getName())
                    && !reqJson.getString(Field.FILE.getName()).trim().isEmpty()) {
                bucket = reqJson.getString(Field.FILE.getName());
                this.file = blobstoreService.createGsBlobKey(this.bucket);
            }
            // A bad type name is caught here, so unlike in the constructor the remaining fields
            // are still applied.
            if (reqJson.has(Field.FILE_TYPE.getName()) && entities.contains(Field.FILE_TYPE.getName())) {
                try {
                    Object type = reqJson.get(Field.FILE_TYPE.getName());
                    logger.log(Level.INFO, "type type = {0}", type.getClass());
                    fileType = FileType.valueOf(type.toString());
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Error al leer filetype en JSON \n" + reqJson.toString(), ex);
                }
            }
            if (reqJson.has(Field.ID.getName()) && entities.contains(Field.ID.getName())) {
                this.id = reqJson.getLong(Field.ID.getName());
            }
            if (reqJson.has(Field.SERVING_URL.getName()) && entities.contains(Field.SERVING_URL.getName())) {
                servingUrl = reqJson.getString(Field.SERVING_URL.getName());
            }
            if (reqJson.has(Field.TAGS.getName())
                    && entities.contains(Field.TAGS.getName())) {
                if (reqJson.has(Field.TAGS.getName())) {
                    this.tags = new ArrayList(Arrays.asList(reqJson.getString(Field.TAGS.getName()).split(",")));
                }
            }
            logger.log(Level.INFO, "Buscando Title en reqJson ? {0} y en entityFields ? {1}", new Object[]{reqJson.has(Field.TITLE.getName()), entities.contains(Field.TITLE.getName())});
            if (reqJson.has(Field.TITLE.getName()) && entities.contains(Field.TITLE.getName())) {
                this.title = reqJson.optString(Field.TITLE.getName());
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Error al cambiar la propiedad ", ex);
        }

        // Runs even when the updates above failed partway, because it sits outside that try.
        logger.log(Level.INFO, "File: {0}\n FileType: {1}\n Bucket: {2}", new Object[]{file, fileType, bucket});
        if (fileType == FileType.IMAGE && file != null) {
            try {
                this.servingUrl = imagesService.getServingUrl(ServingUrlOptions.Builder.withBlobKey(file).secureUrl(true));
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al leer la imagen", ex);
            }
        } else if (fileType != FileType.IMAGE && file != null && bucket != null) {
            logger.log(Level.INFO, "Creando una ServingUrl para el archivo");
            try {
                ApiProxy.Environment env = ApiProxy.getCurrentEnvironment();
                this.servingUrl = "https://" + ModulesServiceFactory.getModulesService().getCurrentModule() + "-dot-"
                        + env.getAttributes().get(GOOGLE_AUTH_SERVICE) + bucket;
                logger.log(Level.INFO, "> ServingUrl: {0}", this.servingUrl);
            } catch (Exception ex) {
                logger.log(Level.WARNING, "Error al construir la servingURL del archivo", ex);
            }
        }
    }
}
