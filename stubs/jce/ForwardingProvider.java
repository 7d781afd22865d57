// Stand-in for the product's default JCE provider: serves each request through the JDK's other installed providers.
package jce;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ForwardingProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "ForwardingJCE";

    // One Service per (type, algorithm): the JDK checks getService(type, alg) == service.
    private final transient Map<String, Service> services = new ConcurrentHashMap<>();

    public ForwardingProvider() {
        super(NAME, "1.0", "forwards to the JDK's providers");
    }

    @Override
    public Service getService(String type, String algorithm) {
        if (type == null || algorithm == null) {
            return null;
        }
        String key = type.toUpperCase(Locale.ENGLISH) + "." + algorithm.toUpperCase(Locale.ENGLISH);
        Service cached = services.get(key);
        if (cached != null) {
            return cached;
        }
        for (Provider p : Security.getProviders()) {
            if (p == this || NAME.equals(p.getName())) {
                continue;
            }
            Service found = p.getService(type, algorithm);
            if (found != null) {
                // Key by the found service's own name too, so an alias and its standard name share one Service.
                String own = found.getType().toUpperCase(Locale.ENGLISH) + "."
                        + found.getAlgorithm().toUpperCase(Locale.ENGLISH);
                Service s = services.computeIfAbsent(own, k -> new Forward(this, found));
                services.putIfAbsent(key, s);
                return services.get(key);
            }
        }
        return null;
    }

    private static final class Forward extends Service {
        private final Service target;

        Forward(Provider owner, Service target) {
            super(owner, target.getType(), target.getAlgorithm(), target.getClassName(), null, null);
            this.target = target;
        }

        @Override
        public Object newInstance(Object param) throws NoSuchAlgorithmException {
            return target.newInstance(param);
        }

        @Override
        public boolean supportsParameter(Object param) {
            return target.supportsParameter(param);
        }
    }
}
