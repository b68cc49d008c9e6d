/*
 * Reports whether any stored Example has its MESSAGE field equal to "hello", using the inherited
 * dao.
 */
package com.norbebex.service.impl;

import com.norbebex.entity.Example;
import com.norbebex.service.ExampleService;

public class ExampleServiceImpl extends EntityServiceImpl<Example> implements ExampleService {

    @Override
    public boolean someEspecialMethod(String x) {

	if (dao.listByProperty(Example.Field.MESSAGE, "hello").size() > 0)
	    return true;

	return false;
    }

}
