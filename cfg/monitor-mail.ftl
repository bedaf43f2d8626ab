<#list successes as task><#if task.activityReport??>
${task.store.sigla}:
${task.activityReport}</#if></#list>
<#list errors?values as error>
errore: ${error}
</#list>
