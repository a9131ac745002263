package com.galdavio.pos.ui.deliveries
