/*
 * Example entity service that adds one boolean operation to the generic contract.
 */
package com.norbebex.service;

import com.norbebex.entity.Example;

public interface ExampleService extends EntityService<Example> {

    boolean someEspecialMethod(String params);

}
