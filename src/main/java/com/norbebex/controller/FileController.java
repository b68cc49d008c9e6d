/*
 * Exposes the handlers inherited from BaseFileController as a Spring controller under the
 * file-manager path.
 */
package com.norbebex.controller;

import com.norbebex.utils.BaseFileController;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("file-manager")
public class FileController extends BaseFileController{

}
