package com.galdavio.pos.hardware.printer
