{"result": ${result}}
