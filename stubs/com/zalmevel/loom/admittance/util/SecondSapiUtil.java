// Stand-in for the platform's sapi client: posts to the server at the setting sapi.url, parses its JSON answer.
package com.zalmevel.loom.admittance.util;

import cn.hutool.json.JSONUtil;
import java.util.Map;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Component
public class SecondSapiUtil {
    @Value("${sapi.url:http://127.0.0.1:8090}")
    private String url;
    private final RestTemplate restTemplate = new RestTemplate();

    public <T> T postSapiForObj(String path, Object body, MediaType mediaType, Class<T> clazz, Object... uriVariables) {
        String answer = restTemplate.exchange(RequestEntity.post(url + path, uriVariables).contentType(mediaType).body(body), String.class).getBody();
        return JSONUtil.toBean(answer, clazz);
    }

    public <T> T postSapiForForm(String path, Map<String, Object> form, Class<T> clazz, Object... uriVariables) {
        return postSapiForObj(path, MultiValueMap.fromSingleValue(form), MediaType.APPLICATION_FORM_URLENCODED, clazz, uriVariables);
    }
}
