# snmpevents.pl - SNMP trap API of the collection scripts: data is the path of a file holding the
# device's traps ('' when there are none).
sub snmpGetEvents { return nn_text('1V0_;snmpGetEvents'); }
