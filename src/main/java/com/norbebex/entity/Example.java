/*
 * An Objectify entity with a generated id and one indexed message, plus an enum naming its
 * filterable field.
 */
package com.norbebex.entity;

import com.googlecode.objectify.annotation.Entity;
import com.googlecode.objectify.annotation.Id;
import com.googlecode.objectify.annotation.Index;
import com.norbebex.interfaces.EntityField;

/**
 * Objectify entity holding one message, filtered on by ExampleService.
 */
@Entity
public class Example {

	public enum Field implements EntityField {
		/**
		 * "message" matches the property name of the message field below.
		 */
		MESSAGE("message");

		private String name;

		Field(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	@Id private Long id;
	/**
	 * Objectify can filter queries only on indexed properties, so this index is what lets queries
	 * select by message.
	 */
	@Index private String message;

	public Example() {}

	public Example(String message) {
		this.message = message;
	}
}
