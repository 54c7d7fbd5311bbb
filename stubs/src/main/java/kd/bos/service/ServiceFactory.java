/* Stand-in for the platform class, written from this project's calls. */
package kd.bos.service;

import java.util.ServiceLoader;

/** Hands out the implementation of a service interface registered in META-INF/services. */
public class ServiceFactory {

    public static <T> T getService(Class<T> serviceClass) {
        return ServiceLoader.load(serviceClass).findFirst().orElse(null);
    }
}
