package com.talsatra.decoratortools;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * <p>
 * Helps you build and execute a decorator chain of beans, using dynamic proxies. You still need to provide the
 * actual implementation of the proxy InvocationHandler, but this works to take away most of the tedium.
 * </p>
 * <p>
 * This works by telling it which decorator factories (of type InvocationHandlerFactory) to use in which order.
 * For each stage, a decorator factory is used. The decorator factory then creates a new
 * InvocationHandler using the prior instance as the object being wrapped, in order to decorate the prior one.
 * The final participant is the target.
 * </p>
 * <p>
 * For a transactional example, one might invoke as follows
 * </p>
 * <pre>
 * {@code chain.of(MyBean.class)
 *   .with(LoggingServiceInvocationHandler.class)
 *   .with(CachingWrapper.class)
 *   .with(TransactionalInvocationHandler.class)
 *   .decorate(new MyBeanImpl());
 * }
 * </pre>
 * which corresponds to the execution order
 * <pre>
 * {@code
 * 1. LoggingServiceInvocationHandler#invoke
 * 2. CachingWrapper#invoke
 * 3. TransactionalInvocationHandler#invoke
 * 4. MyBeanImpl.invoke
 * }
 * </pre>
 * </p>
 * <p>
 * Note that spring is used to instantiate beans and convert them into DecoratorFactorys. If you wanted to use new
 * instances only, maybe you could call this via a spring prototype bean.
 * </p>
 */
public class DecoratorChain implements ApplicationContextAware {

  /**
   * Injected by Spring. It is read only when an entry added by class has to be resolved as a bean.
   */
  private ApplicationContext applicationContext;

  /**
   * <pre>
   * {@code
   * chain.of(MyBean.class)
   *   .with(FooInvocationHandler.class)
   *   .with(BarInvocationHandler.class)
   *   .decorate(new MyBeanImpl());
   * }
   * </pre>
   *
   * @param clazz the class of the object to be decorated
   * @param <T> the type of the object to be decorated
   * @return a builder so you can continue with building a list of decorator factories
   */
  public <T> Builder<T> of(Class<T> clazz) {
    // Builder is an inner class so that the factory it builds can reach this chain's application
    // context.
    return new Builder<>(clazz);
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  //---
  // Inner classes
  //---
  final public class Builder<T> {

    private final Class<T> clazz;
    /**
     * Insertion order is the decorator order, outermost first. Keys are classes, so adding the
     * same class again keeps its first position and replaces the value.
     */
    private final LinkedHashMap<Class<?>, InvocationHandlerFactory<?>> factoryMap;

    private Builder(Class<T> clazz) {
      this.clazz = clazz;
      this.factoryMap = new LinkedHashMap<>();
    }

    /**
     * Tells the decorator chain to decorate the object with decorators, according to the order in which the bean
     * is added to the chain. Specifically, it will form a linked list of invocation handlers, so that
     * decorator1 delegates to decorator2, and so forth, down to the target.
     *
     * @param factoryClass The class that will be obtained as a bean from spring, and used as a decorator. It is
     * expected to implement InvocationHandlerFactory or DecoratorFactory.
     * @return updated definition
     */
    public Builder<T> with(Class<?> factoryClass) {
      // A null value means the decorator is fetched from Spring by type each time decorate runs.
      factoryMap.put(factoryClass, null);
      return this;
    }

    /**
     * Sometimes a constructor requires parameters that can't be inserted by spring, just use an instance of decorator.
     *
     * @param handlerFactory the handler factory to use
     * @return updated definition
     */
    public Builder<T> with(InvocationHandlerFactory<T> handlerFactory) {
      // Keyed by runtime class. A second instance of the same class replaces the first, and a
      // later with(Class) for that class drops the instance.
      factoryMap.put(handlerFactory.getClass(), handlerFactory);
      return this;
    }

    /**
     * Builds the factory
     *
     * @return prepared factory ready to decorate
     */
    public Factory<T> build() {
      return new Factory<>(clazz, factoryMap);
    }

    /**
     * Builds the factory and uses it to decorate the target with each decorator in turn.
     *
     * @param target the actual object to wrap and decorate
     * @return the final decorated target
     */
    public T decorate(T target) {
      return build().decorate(target);
    }

  }

  final public class Factory<T> {

    private final Class<T> clazz;
    private final Map<Class<?>, InvocationHandlerFactory<?>> factoryMap;

    private Factory(Class<T> clazz, Map<Class<?>, InvocationHandlerFactory<?>> factoryMap) {
      this.clazz = clazz;
      // Copied so that later with calls on the builder do not change an already built factory.
      this.factoryMap = new LinkedHashMap<>(factoryMap);
    }

    public T decorate(T originalTarget) {
      return getDecoratedInstance(originalTarget);
    }

    //---
    // Implementation details
    //---
    private T getDecoratedInstance(T originalTarget) {
      // Beans are looked up on every call, so a prototype-scoped bean yields a fresh decorator for
      // each decoration.
      List<DecoratorFactory<T>> decoratorFactories = getDecoratorFactories();

      // the last added decorator wraps the target first, so the first added one ends up outermost
      List<DecoratorFactory<T>> reversedDecoratorFactories = new ArrayList<>(decoratorFactories);
      Collections.reverse(reversedDecoratorFactories);

      // With decorators A, B, C, the reversed list C, B, A produces A(B(C(target))). An empty
      // chain returns the target itself. The combiner is never called because this stream is
      // sequential.
      return reversedDecoratorFactories.stream()
          .reduce(originalTarget, this::decorateInternal, (t1, t2) -> t2);
    }

    private T decorateInternal(T target, DecoratorFactory<T> decoratorFn) {
      T intermediateDecoratedObject = decoratorFn.decorate(target);
      // A null would become the next stage's target, so fail here and name the factory that
      // produced it.
      if (intermediateDecoratedObject == null) {
        throw new RuntimeException(
            new IllegalStateException(decoratorFn.getClass()
                .getName() + " returned null"));
      }
      return intermediateDecoratedObject;
    }

    private List<DecoratorFactory<T>> getDecoratorFactories() {
      // getBean throws if Spring has no single bean of that type.
      return factoryMap.entrySet().stream()
          .map(e -> e.getValue() != null
              ? e.getValue()
              : applicationContext.getBean(e.getKey()))
          .map(this::toDecoratorFactory)
          .collect(Collectors.toList());
    }

    private DecoratorFactory<T> toDecoratorFactory(Object factory) {
      DecoratorFactory<T> decoratorFactory;
      // This is checked first, so an object implementing both interfaces is adapted as an
      // InvocationHandlerFactory. One implementing neither fails the cast below with a
      // ClassCastException.
      if (factory instanceof InvocationHandlerFactory) {

        decoratorFactory = new DecoratorFactoryAdapter<T>((InvocationHandlerFactory) factory);
      }
      else {
        decoratorFactory = (DecoratorFactory<T>) factory;
      }
      return decoratorFactory;
    }
    /**
     * Uses the enclosing Factory's clazz, which must be an interface because JDK proxies implement
     * only interfaces.
     */
    public class DecoratorFactoryAdapter<T> implements DecoratorFactory<T> {

      private final InvocationHandlerFactory<T> invocationHandlerFactory;

      public DecoratorFactoryAdapter(InvocationHandlerFactory<T> invocationHandlerFactory) {
        Objects.requireNonNull(invocationHandlerFactory);
        this.invocationHandlerFactory = invocationHandlerFactory;
      }

      @Override
      public T decorate(T target) {
        Objects.requireNonNull(target);
        InvocationHandler invocationHandler = invocationHandlerFactory.getInvocationHandler(target);
        if (invocationHandler == null) {
          throw new IllegalStateException(
              invocationHandlerFactory.getClass()
                  .getName() + " broke the InvocationHandlerFactory invariant that returned object must not be null");
        }

        // The proxy implements only clazz, so other interfaces of the target are not exposed on
        // the result.
        return (T) Proxy.newProxyInstance(clazz.getClassLoader(),
            new Class[] { clazz },
            invocationHandler);
      }
    }

  }
}
