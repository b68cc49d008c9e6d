/*
 * Base for controllers that expose the signed-in user's files held by the file manager module.
 * Each endpoint turns the principal into the local User and calls FileHolder with that user and
 * the project code. It returns FileHolder's answer as JSON text. A subclass supplies the URL
 * prefix, and the user service and project code must be set before any request.
 */
package com.norbebex.utils;

import com.norbebex.entity.User;
import com.norbebex.helper.FileHolder;
import com.norbebex.service.UserService;

import java.security.Principal;

import org.json.JSONObject;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Serves the signed-in user's files through the file manager module (FileHolder). The principal
 * is the User's key string, as OcAuthenticationProvider sets it.
 */
public abstract class BaseFileController {

    protected UserService userService;
    protected String proyectCode;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void setProyectCode(String proyectCode) {
        this.proyectCode = proyectCode;
    }

    /**
     * Needs a signed-in request: a null principal throws NullPointerException. A key with no
     * stored User gives null, which is then passed on to FileHolder.
     */
    protected User getUser(Principal principal) {
        return (User) userService.load(principal.getName());
    }

    @RequestMapping(value = "/upload", method = RequestMethod.GET, produces = Fetcher.MIME_JSON)
    public @ResponseBody String getUploadUrl(Principal principal) {
        // Wraps the module's upload URL as {"uploadUrl": ...}.
        return new JSONObject().put("uploadUrl", FileHolder.getUploadUrl(proyectCode, getUser(principal))).toString();
    }

    @RequestMapping(value = "/search", method = RequestMethod.GET, produces = Fetcher.MIME_JSON)
    public @ResponseBody String search(@RequestParam("seed") String seed, Principal principal) {
        // seed is the search text the module matches file names against.
        return FileHolder.search(getUser(principal), proyectCode, seed).toString();
    }

    @RequestMapping(value = "/retrieve", method = RequestMethod.POST, produces = Fetcher.MIME_JSON)
    public @ResponseBody String retrieve(@RequestBody String options, Principal principal) throws Exception {
        // The body must be a JSON object; any other text throws JSONException.
        return FileHolder.retrieve(getUser(principal), proyectCode, new JSONObject(options)).toString();
    }

    @RequestMapping(value = "/delete", method = RequestMethod.POST, produces = Fetcher.MIME_JSON)
    public @ResponseBody String delete(@RequestParam("fk") String fileKey, Principal principal) {
        // fk is the file key the module gave at upload; its reply string is returned as-is.
        return FileHolder.deleteFile(proyectCode, getUser(principal), fileKey);
    }
}
