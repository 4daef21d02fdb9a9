/*
 * Wraps methods annotated with CacheGet, CacheSet or CacheDel so each call reads, writes or
 * removes a cache entry via the cache template. Each advice builds the key from the annotation's
 * SpEL condition, prefix and key, evaluated over the method arguments; a null key means the
 * condition failed and the cache is bypassed. Cache writes and deletions happen only after the
 * target method returns without throwing.
 */
package top.selvidor.spring.cache.plus.annotation;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import top.selvidor.spring.cache.plus.client.YangCacheTemplate;

@Aspect
public class CacheAspect {
    private final SpelExpressionParser parser = new SpelExpressionParser();
    private final DefaultParameterNameDiscoverer discoverer = new DefaultParameterNameDiscoverer();
    private final YangCacheTemplate cacheTemplate;

    public CacheAspect(YangCacheTemplate cacheTemplate) {
        this.cacheTemplate = cacheTemplate;
    }

    @Around("@annotation(cacheGet)")
    public Object get(ProceedingJoinPoint point, CacheGet cacheGet) throws Throwable {
        String key = key(point, cacheGet.condition(), cacheGet.prefix(), cacheGet.key());
        if (key == null) {
            return point.proceed();
        }
        if (cacheTemplate.exist(key)) {
            return cacheTemplate.get(key);
        }
        // On a miss with selectIfNull off, the target method is never invoked and the caller gets
        // null.
        if (!cacheGet.selectIfNull()) {
            return null;
        }
        Object result = point.proceed();
        // The result is cached even when it is null, as long as setIfNull is set.
        if (cacheGet.setIfNull()) {
            cacheTemplate.set(key, result, cacheGet.timeout(), cacheGet.timeunit());
        }
        return result;
    }

    @Around("@annotation(cacheSet)")
    public Object set(ProceedingJoinPoint point, CacheSet cacheSet) throws Throwable {
        String key = key(point, cacheSet.condition(), cacheSet.prefix(), cacheSet.key());
        Object result = point.proceed();
        if (key != null) {
            cacheTemplate.set(key, result, cacheSet.timeout(), cacheSet.timeunit());
        }
        return result;
    }

    @Around("@annotation(cacheDel)")
    public Object del(ProceedingJoinPoint point, CacheDel cacheDel) throws Throwable {
        String key = key(point, cacheDel.condition(), cacheDel.prefix(), cacheDel.key());
        Object result = point.proceed();
        if (key != null) {
            cacheTemplate.del(key);
        }
        return result;
    }

    private String key(ProceedingJoinPoint point, String condition, String prefix, String key) {
        // Parameter names are resolved by the discoverer so expressions can refer to arguments as
        // #name; the root object is null.
        MethodBasedEvaluationContext context = new MethodBasedEvaluationContext(null,
                ((MethodSignature) point.getSignature()).getMethod(), point.getArgs(), discoverer);
        if (!parser.parseExpression(condition).getValue(context, Boolean.class)) {
            return null;
        }
        // With no key expression the prefix alone is the key; otherwise prefix "user:" and key
        // "#id" with id 2 give "user:2".
        return key.isEmpty() ? prefix : prefix + parser.parseExpression(key).getValue(context);
    }
}
