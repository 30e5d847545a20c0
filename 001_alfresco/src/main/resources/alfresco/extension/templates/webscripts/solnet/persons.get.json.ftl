{"action": <#if action??>${jsonUtils.toJSONString(action)}<#else>null</#if>, "success": ${success?c}, "result": <#if result??>${jsonUtils.toJSONString(result)}<#else>null</#if>}
