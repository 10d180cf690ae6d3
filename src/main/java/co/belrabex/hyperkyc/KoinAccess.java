/*
 * Returns the root scope of the Koin instance that the given component reaches through getKoin.
 */
package co.belrabex.hyperkyc;

import org.koin.core.component.KoinComponent;
import org.koin.core.scope.Scope;

public abstract class KoinAccess {
    public static Scope rootScopeOf(KoinComponent koinComponent) {
        return koinComponent.getKoin().getScopeRegistry().getRootScope();
    }
}
