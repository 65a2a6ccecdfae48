package com.talsatra.decoratortools;

import java.lang.reflect.InvocationHandler;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runnable example: a Spring context declares {@link DecoratorChain} and two decorators, and a plain
 * {@link Greeter} is decorated with both. The first added decorator ends outermost.
 */
public class Example {

  public interface Greeter {
    String greet(String name);
  }

  /**
   * Upper-cases what the wrapped greeter answers.
   */
  public static class Shouting implements InvocationHandlerFactory<Greeter> {

    @Override
    public InvocationHandler getInvocationHandler(Greeter target) {
      // toString fails on a null answer; toUpperCase uses the default locale.
      return (proxy, method, args) -> method.invoke(target, args).toString().toUpperCase();
    }
  }

  /**
   * Adds an exclamation mark to what the wrapped greeter answers.
   */
  public static class Exclaiming implements DecoratorFactory<Greeter> {

    @Override
    public Greeter decorate(Greeter target) {
      // A plain lambda, not a proxy, is enough since Greeter has one method.
      return name -> target.greet(name) + "!";
    }
  }

  public static void main(String[] args) {
    try (AnnotationConfigApplicationContext context =
        new AnnotationConfigApplicationContext(DecoratorChain.class, Shouting.class, Exclaiming.class)) {
      // Shouting, added first, ends outermost and runs last: hello, world becomes hello, world!
      // then HELLO, WORLD!.
      Greeter greeter = context.getBean(DecoratorChain.class)
          .of(Greeter.class)
          .with(Shouting.class)
          .with(Exclaiming.class)
          .decorate(name -> "hello, " + name);
      System.out.println(greeter.greet("world"));
    }
  }
}
