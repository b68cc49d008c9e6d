package com.norbebex.entity;

/**
 * Plan of a project that a Membership holds at runtime only; it declares nothing yet.
 */
public class ProjectPlan {

}
