package af.base.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Static access to the Spring context; Spring sets it when the component scan creates this bean.
 */
@Component
public class ApplicationContextUtil implements ApplicationContextAware {

	/**
	 * Static, so it is null until Spring creates the bean; getObject called before then throws
	 * NullPointerException.
	 */
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static ApplicationContext getContext() {
		return context;
	}

	public static Object getObject(String beanName) {
		return context.getBean(beanName);
	}
}
