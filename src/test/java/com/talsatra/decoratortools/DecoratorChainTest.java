/*
 * Tests a DecoratorChain taken from one Spring context that all tests share; the context starts
 * once before them and closes after. Each test builds a chain for Greeter, adds stages as bean
 * classes resolved from the context or as plain instances, and checks the decorated answer for a
 * lambda target. Stages that return null are checked for being refused, with the expected
 * messages.
 */
package com.talsatra.decoratortools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.talsatra.decoratortools.Example.Exclaiming;
import com.talsatra.decoratortools.Example.Greeter;

class DecoratorChainTest {

  /**
   * Wraps what the wrapped greeter answers in its own tag.
   */
  static class Tagging implements InvocationHandlerFactory<Greeter> {

    private final String tag;

    Tagging(String tag) {
      this.tag = tag;
    }

    @Override
    public InvocationHandler getInvocationHandler(Greeter target) {
      // method.invoke passes the call through unchanged, and the tag goes around its result: tag
      // "b" with answer "x" gives "<b>x</b>".
      return (proxy, method, args) -> "<" + tag + ">" + method.invoke(target, args) + "</" + tag + ">";
    }
  }

  static class Bold extends Tagging {
    Bold() {
      super("b");
    }
  }

  static class Italic extends Tagging {
    Italic() {
      super("i");
    }
  }

  static class NullDecorator implements DecoratorFactory<Greeter> {

    @Override
    public Greeter decorate(Greeter target) {
      // Returns null so that the chain's refusal of a null decorated object can be checked.
      return null;
    }
  }

  private static AnnotationConfigApplicationContext context;
  private static DecoratorChain chain;

  @BeforeAll
  static void startContext() {
    // The classes later passed to with(Class) are registered here as beans; the Tagging passed as
    // an instance in one test is not.
    context = new AnnotationConfigApplicationContext(DecoratorChain.class, Bold.class, Italic.class,
        Exclaiming.class, NullDecorator.class);
    chain = context.getBean(DecoratorChain.class);
  }

  @AfterAll
  static void closeContext() {
    context.close();
  }

  @Test
  void decoratorBeansNamedByClassFirstAddedIsOutermost() {
    Greeter greeter = chain.of(Greeter.class).with(Bold.class).with(Italic.class).decorate(name -> name);
    // Bold was added first, so its tag wraps Italic's: "x" becomes "<i>x</i>", then
    // "<b><i>x</i></b>".
    assertEquals("<b><i>x</i></b>", greeter.greet("x"));
  }

  @Test
  void decoratorInstanceThatIsNotABean() {
    Greeter greeter = chain.of(Greeter.class).with(new Tagging("u")).decorate(name -> name);
    assertEquals("<u>x</u>", greeter.greet("x"));
  }

  @Test
  void decoratorFactoryBeanAsAStage() {
    Greeter greeter = chain.of(Greeter.class).with(Exclaiming.class).decorate(name -> name);
    assertEquals("x!", greeter.greet("x"));
  }

  @Test
  void builtFactoryDecoratesSeveralTargets() {
    // build() gives a reusable factory, so one chain definition wraps two different targets.
    DecoratorChain.Factory<Greeter> factory = chain.of(Greeter.class).with(Bold.class).build();
    assertEquals("<b>hi x</b>", factory.decorate(name -> "hi " + name).greet("x"));
    assertEquals("<b>bye x</b>", factory.decorate(name -> "bye " + name).greet("x"));
  }

  @Test
  void brokenDecoratorsAndNullTargetAreRefused() {
    InvocationHandlerFactory<Greeter> nullHandler = target -> null;
    IllegalStateException noHandler = assertThrows(IllegalStateException.class,
        () -> chain.of(Greeter.class).with(nullHandler).decorate(name -> name));
    // The message must start with the lambda's runtime class name, which identifies the stage that
    // gave no handler.
    assertTrue(noHandler.getMessage().startsWith(nullHandler.getClass().getName()));

    // Here the IllegalStateException arrives as the cause of another runtime exception, unlike the
    // handler case above.
    RuntimeException noDecorated = assertThrows(RuntimeException.class,
        () -> chain.of(Greeter.class).with(NullDecorator.class).decorate(name -> name));
    assertInstanceOf(IllegalStateException.class, noDecorated.getCause());
    assertEquals(NullDecorator.class.getName() + " returned null", noDecorated.getCause().getMessage());

    // A null target is refused with a NullPointerException.
    assertThrows(NullPointerException.class, () -> chain.of(Greeter.class).with(Bold.class).decorate(null));
  }
}
