package com.lanvino.common.controller.ssm

/** The controller of server-side messaging; created at start-up. */
class SsmController
