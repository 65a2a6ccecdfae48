package com.talsatra.decoratortools;

import java.lang.reflect.InvocationHandler;

/**
 * DecoratorChain wraps each returned handler in a JDK proxy for the chain's type, in front of the
 * given target.
 */
public interface InvocationHandlerFactory<T> {

  /**
   * There is the basic invariant that a target exists. It is a runtime error if the returned InvocationHandler
   * is null.
   *
   * @param target The object to decorate, either the ultimate target or the previous decorator. It is not null.
   * @return InvocationHandler used for evaluation. It shall not be null.
   */
  InvocationHandler getInvocationHandler(T target);
}
