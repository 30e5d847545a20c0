{"result": ${jsonUtils.toJSONString(result)}<#if detail??>, "detail": ${jsonUtils.toJSONString(detail)}</#if>}
