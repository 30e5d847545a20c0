<html><body><a href="/alfresco/service/solnet/subsystem/synchronization/status">Synchronization status</a></body></html>
