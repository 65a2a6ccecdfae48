package com.talsatra.decoratortools;

/**
 * A direct implementation returns the wrapping object itself rather than an InvocationHandler.
 */
public interface DecoratorFactory<T> {

  /**
   * Decorates an object and returns the decorated object.
   *
   * @param target object that you want to decorate/proxy
   * @return the decorated object; it must not be null
   */
  public T decorate(T target);
}
