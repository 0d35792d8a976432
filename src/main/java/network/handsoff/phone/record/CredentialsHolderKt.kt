package network.handsoff.phone.record
