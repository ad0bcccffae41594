package cz.nn.configuration;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Put on the application class to enable the library's common layer: see
 * {@link NnlibCommonConfiguration}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import(NnlibCommonConfiguration.class)
public @interface NnlibCommonEnable {
}
