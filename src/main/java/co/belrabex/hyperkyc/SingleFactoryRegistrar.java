/*
 * Wraps a bean definition in a Koin SingleInstanceFactory, indexes that factory in the module
 * under its primary type through indexPrimaryType, and returns it.
 */
package co.belrabex.hyperkyc;

import org.koin.core.definition.BeanDefinition;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.module.Module;

public abstract class SingleFactoryRegistrar {
    public static SingleInstanceFactory registerSingle(BeanDefinition factory, Module definition) {
        SingleInstanceFactory it = new SingleInstanceFactory(factory);
        definition.indexPrimaryType(it);
        return it;
    }
}
