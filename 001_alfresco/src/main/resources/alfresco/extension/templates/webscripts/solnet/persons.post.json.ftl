<#include "persons.get.json.ftl">
