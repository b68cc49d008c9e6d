/*
 * Subscription states, each with a Spanish display label that getLabel returns.
 */
package com.norbebex.enums;

public enum SuscriptionStatus {

    ACTIVE,
    REWARD,
    SUSPENDED,
    CANCELING,
    CANCELED;

    /**
     * Each constant has its own case, so the empty-string default is reached only if a constant is
     * added without a label.
     */
    public String getLabel() {
        switch (this) {
            case ACTIVE:
                return "Activo";
            case REWARD:
                return "Recompensa";
            case SUSPENDED:
                return "Suspendido";
            case CANCELING:
                return "Cancelando...";
            case CANCELED:
                return "Cancelado";
            default:
                return "";
        }
    }
}
